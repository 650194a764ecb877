package jalvavio.xtsb.functions.frame.bean;

/**
 * 页面信息（CommonWebViewActivity 的页面表的值类型，暂无字段）
 */
public class PageInfoBean {
}
