/*
 * Response holder whose data is a list of page address strings.
 */
package jalvavio.xtsb.functions.frame.bean;

import java.util.List;

/**
 * 预加载页面：{data[页面地址]}
 */
public class PreloadBean {
    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
