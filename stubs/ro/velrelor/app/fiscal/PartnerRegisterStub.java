/*
 * Stand-in for a Partner cash register's local JSON-over-HTTP interface on a port of 127.0.0.1:
 * it answers the cgi/ requests PartnerFiscal makes from the receipt it is holding. Told a numeric
 * code at start, it refuses every request but the status read with it.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.PartnerRegisterStub -Dexec.args="8888 [40]"
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.util.Map;

public final class PartnerRegisterStub extends HttpDeviceStub {

    private final Till till = new Till();

    public PartnerRegisterStub(String refuse) {
        super(refuse);
    }

    public static void main(String[] args) throws Exception {
        run(new PartnerRegisterStub(refusal(args)), args);
    }

    @Override
    String handle(String method, String path, String body) {
        Map<String, Object> in = FiscalJson.parseObject(body.isEmpty() ? "{}" : body);
        Map<String, Object> out = FiscalJson.obj("err", "0");
        if (path.equals("/cgi/status")) {
            out.put("BoardType", "Partner 200");
            return FiscalJson.write(out);
        }
        if (!refuse.isEmpty()) return FiscalJson.write(FiscalJson.obj("err", refuse));
        switch (path) {
            case "/cgi/proc/sell":
                if (!till.open) till.openReceipt();
                till.sell(FiscalModel.parse(FiscalJson.str(in, "price")),
                        in.containsKey("qty") ? FiscalModel.parse(FiscalJson.str(in, "qty")) : BigDecimal.ONE);
                break;
            case "/cgi/proc/subtotal":
                till.subtotal();
                break;
            case "/cgi/proc/discount": {
                // 0: a percent off, 2: a value off.
                String type = FiscalJson.str(in, "type");
                BigDecimal value = FiscalModel.parse(FiscalJson.str(in, "value")).negate();
                if (type.equals("0") || type.equals("2")) till.adjust(value, type.equals("0"));
                break;
            }
            case "/cgi/proc/payment": {
                String amount = FiscalJson.str(in, "amount");
                BigDecimal rest = till.pay(amount.isEmpty() ? null : FiscalModel.parse(amount));
                if (rest.signum() == 0) out.put("Fiscal Receipt No", String.valueOf(till.close()));
                else out.put("short", FiscalModel.dec2(rest));
                break;
            }
            case "/cgi/proc/allvoid":
                till.cancel();
                break;
            case "/cgi/proc/printreport":
                out.put("Z1Count", String.valueOf(in.containsKey("z mode") ? till.z++ : till.z));
                break;
            default:
                break;
        }
        return FiscalJson.write(out);
    }
}
