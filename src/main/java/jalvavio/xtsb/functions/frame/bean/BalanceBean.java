/*
 * Response holder with an integer status and a list of DataBean entries, each carrying a balance
 * as a string. Both classes expose their fields through getters only.
 */
package jalvavio.xtsb.functions.frame.bean;

import java.util.List;

/**
 * 账户余额：{status, data[{balance}]}
 */
public class BalanceBean {
    private int status;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String balance;

        public String getBalance() {
            return balance;
        }
    }
}
