/*
 * Part of the fiscal register stand-ins: the receipt a stand-in is printing (items, total,
 * payments), its cash and its counters, so every answer comes from what it was sent.
 */
package ro.velrelor.app.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class Till {
    boolean open;
    boolean nonFiscal;
    BigDecimal total = BigDecimal.ZERO;
    BigDecimal paid = BigDecimal.ZERO;
    BigDecimal cash = new BigDecimal("100.00");
    int receipts;
    int z = 1;

    void openReceipt() {
        open = true;
        total = BigDecimal.ZERO;
        paid = BigDecimal.ZERO;
    }

    void sell(BigDecimal price, BigDecimal quantity) {
        total = total.add(price.multiply(quantity).setScale(2, RoundingMode.HALF_UP));
    }

    /** What is still to pay, never below zero. */
    BigDecimal due() {
        return total.subtract(paid).max(BigDecimal.ZERO);
    }

    /** Pays the amount, or what is due when amount is null; answers what is still due. */
    BigDecimal pay(BigDecimal amount) {
        BigDecimal sum = amount == null ? due() : amount;
        paid = paid.add(sum);
        return due();
    }

    /** Closes the receipt and answers its number. */
    int close() {
        open = false;
        return ++receipts;
    }

    void cancel() {
        open = false;
        nonFiscal = false;
        total = BigDecimal.ZERO;
        paid = BigDecimal.ZERO;
    }

    /** Cash in (positive) or out (negative); false when the drawer hasn't that much. */
    boolean move(BigDecimal amount) {
        if (cash.add(amount).signum() < 0) return false;
        cash = cash.add(amount);
        return true;
    }
}
