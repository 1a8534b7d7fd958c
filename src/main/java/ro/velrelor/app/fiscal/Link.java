/*
 * Abstracts a byte channel to a device: open it, check whether it is open, write bytes, read with
 * a per-call timeout, describe it and close it through Closeable.
 */
package ro.velrelor.app.fiscal;

import java.io.Closeable;
import java.io.IOException;

/**
 * Legatura de comunicatie cu un dispozitiv.
 */
public interface Link extends Closeable {

    void open() throws IOException;

    boolean isOpen();

    /** Trimite octetii dati. */
    void write(byte[] data) throws IOException;

    /**
     * Citeste octeti in buffer.
     *
     * @param timeoutMs timpul maxim de asteptare, in milisecunde
     */
    int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException;

    /** Descrierea legaturii. */
    String describe();
}
