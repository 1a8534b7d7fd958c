/*
 * Link over a USB CDC serial device: open claims the interfaces and sets the line coding (baud,
 * 8N1) and the control lines; reads go through a buffer, so one-byte reads keep the rest of a USB
 * packet; a bulk-transfer timeout reads as 0 unless the device has left the UsbManager's list.
 */
package ro.velrelor.app.fiscal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/** Legatura prin cablu USB (port serial CDC) cu casa sau cu terminalul. */
public final class UsbCdcLink implements Link {

    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE = 0x21;   // class, interface, host to device

    private final UsbManager manager;
    private final UsbDevice device;
    private final int baud;
    /**
     * Null while closed; isOpen tests only this field, and open sets it last, after the endpoints
     * and the buffer are ready.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    /**
     * Bytes of the last IN packet not yet handed out; pendingAt is the next one to give, and
     * pendingAt equal to the length means the buffer is empty, so the next read fetches a packet.
     */
    private byte[] pending = new byte[0];
    private int pendingAt;

    public UsbCdcLink(UsbManager manager, UsbDevice device, int baud) {
        this.manager = manager;
        this.device = device;
        this.baud = baud;
    }

    /** Seria CDC: o interfata de date cu capete bulk de intrare si de iesire; fara permisiune. */
    public static boolean compatible(UsbDevice device) {
        return dataInterface(device) != null;
    }

    /**
     * Picks the first interface of the CDC data class that has both a bulk IN and a bulk OUT
     * endpoint, or null. Both compatible and open use it, so a device passes the check only if
     * open can find its endpoints.
     */
    private static UsbInterface dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface face = device.getInterface(i);
            if (face.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(face, UsbConstants.USB_DIR_IN) != null
                    && endpoint(face, UsbConstants.USB_DIR_OUT) != null) {
                return face;
            }
        }
        return null;
    }

    /**
     * First bulk endpoint of the given direction, or null; endpoints of other transfer types are
     * skipped.
     */
    private static UsbEndpoint endpoint(UsbInterface face, int direction) {
        for (int i = 0; i < face.getEndpointCount(); i++) {
            UsbEndpoint e = face.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) return e;
        }
        return null;
    }

    @Override
    public void open() throws IOException {
        if (isOpen()) return;
        UsbInterface data = dataInterface(device);
        // Checked before openDevice, so a device that is not a serial port fails without a
        // connection being made.
        if (data == null) throw new IOException(describe() + " nu este un port serial USB.");
        UsbDeviceConnection c;
        try {
            c = manager.openDevice(device);
        } catch (SecurityException | IllegalArgumentException e) {
            throw new IOException("Tableta nu a putut deschide " + describe() + ": " + e.getMessage(), e);
        }
        if (c == null) throw new IOException("Tableta nu a putut deschide " + describe() + ".");
        int control = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface face = device.getInterface(i);
            // Every interface is claimed with force, including the communication one that takes
            // the control requests; if any claim fails, the connection is closed and the link
            // stays closed.
            if (!c.claimInterface(face, true)) {
                c.close();
                throw new IOException(describe() + " este folosit de alta aplicatie.");
            }
            // The control requests go to this interface id; with several such interfaces the last
            // one wins, and with none they go to interface 0.
            if (face.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = face.getId();
        }
        // Line coding: baud (little endian), 1 stop bit, no parity, 8 data bits.
        byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
        // For 9600 baud (0x2580) the first four coding bytes are 0x80 0x25 0x00 0x00; each request
        // waits at most 1000 ms.
        c.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, control, coding, coding.length, 1000);
        c.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, 0x03, control, null, 0, 1000); // DTR + RTS
        in = endpoint(data, UsbConstants.USB_DIR_IN);
        out = endpoint(data, UsbConstants.USB_DIR_OUT);
        // Leftover bytes from an earlier session are dropped before connection is set, so no read
        // sees a half-set link.
        pending = new byte[0];
        pendingAt = 0;
        connection = c;
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!isOpen()) throw new IOException(describe() + " nu este deschis.");
        int sent = 0;
        while (sent < data.length) {
            // Writes go one packet at a time, sized by the endpoint or 64 when it reports 0: 150
            // bytes with 64-byte packets go as 64, 64, 22. A short count only moves sent forward
            // and the rest goes next time round.
            int chunk = Math.min(out.getMaxPacketSize() > 0 ? out.getMaxPacketSize() : 64, data.length - sent);
            byte[] part = new byte[chunk];
            System.arraycopy(data, sent, part, 0, chunk);
            int n = connection.bulkTransfer(out, part, chunk, 3000);
            // A failed or timed-out transfer closes the link, so the next call finds it closed.
            if (n <= 0) {
                close();
                throw new IOException("Nu s-a putut scrie la " + describe() + ".");
            }
            sent += n;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeoutMs) throws IOException {
        if (!isOpen()) throw new IOException(describe() + " nu este deschis.");
        // Only an empty buffer triggers a USB transfer; otherwise the call is served from pending
        // and never waits.
        if (pendingAt >= pending.length) {
            byte[] packet = new byte[Math.max(64, in.getMaxPacketSize())];
            int n = connection.bulkTransfer(in, packet, packet.length, Math.max(1, timeoutMs));
            if (n <= 0) {
                if (!manager.getDeviceList().containsValue(device)) {
                    close();
                    throw new IOException(describe() + " a fost scos din tableta.");
                }
                return 0;
            }
            pending = Arrays.copyOf(packet, n);
            pendingAt = 0;
        }
        // With a 10-byte packet and length 1, this call returns 1 and the next nine one-byte reads
        // come from pending with no USB traffic.
        int n = Math.min(length, pending.length - pendingAt);
        System.arraycopy(pending, pendingAt, buffer, offset, n);
        pendingAt += n;
        return n;
    }

    @Override
    public String describe() {
        return String.format(Locale.ROOT, "USB %04x:%04x", device.getVendorId(), device.getProductId());
    }

    @Override
    public void close() {
        // The field is cleared before the close, so isOpen is false at once and a second close
        // does nothing.
        UsbDeviceConnection c = connection;
        connection = null;
        if (c != null) c.close();
    }
}
