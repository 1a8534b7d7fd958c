/*
 * Common contract for every brand driver: receipt, non-fiscal text, X and Z reports, cash in and
 * out, and cancel all return a FiscalModel.Result and declare no checked exceptions, while only
 * info() may throw.
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.util.List;

/** Casa de marcat fiscală, oricare-i marca: un contract și un tip de răspuns. */
public interface FiscalDevice {
    boolean isOpen();

    FiscalModel.Result receipt(List<FiscalModel.Line> lines, List<FiscalModel.Payment> payments);

    FiscalModel.Result nonFiscal(List<FiscalModel.Text> lines);

    FiscalModel.Result reportX();

    FiscalModel.Result reportZ();

    FiscalModel.Result cashIn(BigDecimal amount);

    FiscalModel.Result cashOut(BigDecimal amount);

    FiscalModel.Result cancel();

    void close();

    /** Numele mărcii. */
    String brand();

    /**
     * Fields start empty, so an unknown model, serial or firmware reads as "".
     */
    static final class DeviceInfo {
        public String model = "";
        public String serial = "";
        public String firmware = "";
    }

    DeviceInfo info() throws Exception;
}
