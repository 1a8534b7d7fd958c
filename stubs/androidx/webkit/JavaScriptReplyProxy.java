/*
 * Stand-in for androidx.webkit.JavaScriptReplyProxy: hands a text back to the page that posted.
 */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
