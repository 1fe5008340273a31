package com.dralevia.faxi.model;

import com.dralevia.faxi.model.entities.Entity;

import java.util.List;

/**
 * Details for the wallet for possible payment methods.
 */
public class WalletConfig extends Entity {
    private double balance;
    private List<BarclaysConfig> barclaysConfigs;
    private List<PaypalConfig> paypalConfigs;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public List<BarclaysConfig> getBarclaysConfigs() {
        return barclaysConfigs;
    }

    public void setBarclaysConfigs(List<BarclaysConfig> barclaysConfigs) {
        this.barclaysConfigs = barclaysConfigs;
    }

    public List<PaypalConfig> getPaypalConfigs() {
        return paypalConfigs;
    }

    public void setPaypalConfigs(List<PaypalConfig> paypalConfigs) {
        this.paypalConfigs = paypalConfigs;
    }

    //** HELPER METHODS **//

    /**
     * @param amount amount to get barclays hash for.
     * @return hash for the amount given, or empty string if it was not found.
     */
    public String getBarclaysHashForAmount(int amount) {
        // Throws NullPointerException if barclaysConfigs was never set. When amounts repeat, the
        // first match wins. Returns "" rather than null when nothing matches.
        for (BarclaysConfig barclaysConfig : barclaysConfigs) {
            if (barclaysConfig.getAmount() == amount) {
                return barclaysConfig.getHash();
            }
        }
        return "";
    }

    /**
     * @return amounts for the barclay card payments of the configuration.
     */
    public int[] getBarclayCardAmounts() {
        // Entry i of the result is the amount of list entry i, so the order follows the configured
        // list.
        int[] amounts = new int[barclaysConfigs.size()];
        for (int i = 0; i < barclaysConfigs.size(); i++) {
            amounts[i] = barclaysConfigs.get(i).getAmount();
        }
        return amounts;
    }

    /**
     * @param amount amount to get the paypal key of.
     * @return key of the amount given, or "0+com" if it was not found.
     */
    public String getPaypalKeyForAmmount(int amount) {
        // Same lookup rule as the Barclays one: first match wins, and a null list throws. When
        // nothing matches, callers get the fixed string "0+com" rather than null.
        for (PaypalConfig paypalConfig : paypalConfigs) {
            if (paypalConfig.getAmount() == amount) {
                return paypalConfig.getKey();
            }
        }
        return "0+com";
    }

    /**
     * @return amounts for the paypal payments of the configuration.
     */
    public int[] getPaypalAmounts() {
        // Index-aligned with getPaypalFees. For example, configs (5, 0.5) and (10, 0.7) give
        // amounts {5, 10} and fees {0.5, 0.7}.
        int[] amounts = new int[paypalConfigs.size()];
        for (int i = 0; i < paypalConfigs.size(); i++) {
            amounts[i] = paypalConfigs.get(i).getAmount();
        }
        return amounts;
    }

    /**
     * @return fees for the paypal payments of the configuration.
     */
    public double[] getPaypalFees() {
        // fees[i] belongs to the same config as getPaypalAmounts()[i], so both arrays must come
        // from an unchanged list.
        double[] fees = new double[paypalConfigs.size()];
        for (int i = 0; i < paypalConfigs.size(); i++) {
            fees[i] = paypalConfigs.get(i).getFee();
        }
        return fees;
    }

    /**
     * Details of paypal configuration for an amount.
     */
    public static class PaypalConfig {
        private int amount;
        private double fee;
        private String key;


        public PaypalConfig(int amount, double fee, String key) {
            this.amount = amount;
            this.fee = fee;
            this.key = key;
        }

        //** GETTERS/SETTERS **//

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public double getFee() {
            return fee;
        }

        public void setFee(double fee) {
            this.fee = fee;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Details of the barclays configuration for an amount.
     */
    public static class BarclaysConfig {
        private int amount;
        private String hash;

        public BarclaysConfig(int amount, String hash) {
            this.amount = amount;
            this.hash = hash;
        }

        //** GETTERS/SETTERS **//

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }
    }
}
