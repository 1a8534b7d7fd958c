/*
 * Part of the fiscal register stand-ins: the receipt a stand-in is printing (items and their
 * discounts, total, payments), its cash and its counters, so every answer comes from what it was
 * sent.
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
    /** The last line sold, or the whole receipt after a subtotal: what a percent is taken of. */
    private BigDecimal base = BigDecimal.ZERO;

    void openReceipt() {
        open = true;
        total = BigDecimal.ZERO;
        paid = BigDecimal.ZERO;
    }

    void sell(BigDecimal price, BigDecimal quantity) {
        base = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        total = total.add(base);
    }

    /** A percent after a subtotal is taken of the whole receipt. */
    void subtotal() {
        base = total;
    }

    /** Adds a value (negative for a discount), or that percent of the last line or subtotal. */
    void adjust(BigDecimal amount, boolean percent) {
        BigDecimal change = percent ? base.multiply(amount).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP) : amount;
        base = base.add(change);
        total = total.add(change);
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
