package jalvavio.xtsb.functions.frame.bean;

/**
 * Pairs a host string with whether it is selected. Both fields are public and can be changed.
 */
public class HostSwitchBean {
    public String host;
    public boolean isSelect;

    public HostSwitchBean(String host, boolean isSelect) {
        this.host = host;
        this.isSelect = isSelect;
    }
}
