package jalvavio.xtsb.functions.frame.bean;

/**
 * 打印订单（NetService.getPrintOrder 的返回，暂无调用方，未用到任何字段）
 */
public class OrderPrintBean {
}
