/*
 * Declares an empty public final class with no fields, methods or constructors.
 */
package ro.velrelor.app.fiscal;

public final class FiscalJson$$ExternalSyntheticBackportWithForwarding0 {
}
