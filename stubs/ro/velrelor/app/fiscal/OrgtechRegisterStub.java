/*
 * Stand-in for an Orgtech cash register's HTTP+JSON interface on a port of 127.0.0.1 (without
 * digest authentication): it reads the receipt OrgtechFiscal posts to /cgi/chk and answers its
 * number once the payments cover the items. Told a code at start, it refuses the receipts, cash
 * movements and reports with it.
 * Run: mvn -q exec:java -Dexec.mainClass=ro.velrelor.app.fiscal.OrgtechRegisterStub -Dexec.args="8080 [E24]"
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public final class OrgtechRegisterStub extends HttpDeviceStub {

    private final Till till = new Till();

    public OrgtechRegisterStub(String refuse) {
        super(refuse);
    }

    public static void main(String[] args) throws Exception {
        run(new OrgtechRegisterStub(refusal(args)), args);
    }

    @Override
    @SuppressWarnings("unchecked")
    String handle(String method, String path, String body) {
        if (path.equals("/cgi/state")) return FiscalJson.write(FiscalJson.obj("serial", "OT000001"));
        if (path.equals("/cgi/tbl/Unit")) return "[]";
        if (!refuse.isEmpty()) return FiscalJson.write(FiscalJson.obj("err", FiscalJson.obj("e", refuse)));
        if (path.startsWith("/cgi/proc/printreport")) {
            if (path.endsWith("?0")) till.z++;
            return "{}";
        }
        Map<String, Object> in = FiscalJson.parseObject(body);
        if (in.get("F") instanceof List) {
            till.openReceipt();
            for (Object o : (List<Object>) in.get("F")) {
                Map<String, Object> entry = (Map<String, Object>) o;
                if (entry.get("S") instanceof Map) {
                    Map<String, Object> s = (Map<String, Object>) entry.get("S");
                    till.sell(FiscalModel.parse(FiscalJson.str(s, "price")), FiscalModel.parse(FiscalJson.str(s, "qty")));
                } else if (entry.get("D") instanceof Map) {
                    Map<String, Object> dsc = (Map<String, Object>) entry.get("D");
                    if (dsc.containsKey("all")) till.subtotal();
                    boolean percent = dsc.containsKey("prc");
                    till.adjust(FiscalModel.parse(FiscalJson.str(dsc, percent ? "prc" : "sum")), percent);
                } else if (entry.get("P") instanceof Map) {
                    till.pay(FiscalModel.parse(FiscalJson.str((Map<String, Object>) entry.get("P"), "sum")));
                }
            }
            if (till.total.signum() > 0 && till.due().signum() > 0) {
                till.cancel();
                return FiscalJson.write(FiscalJson.obj("err", FiscalJson.obj("e", "E45")));
            }
        } else if (in.get("IO") instanceof List) {
            Map<String, Object> io = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) in.get("IO")).get(0)).get("IO");
            BigDecimal sum = FiscalModel.parse(FiscalJson.str(io, "sum"));
            if (!till.move(sum)) return FiscalJson.write(FiscalJson.obj("err", FiscalJson.obj("e", "E33")));
        }
        return FiscalJson.write(FiscalJson.obj("no", till.close()));
    }
}
