/*
 * Three-level response holder: the root has a status and a list of DataBean, and each DataBean has
 * a showtime, a key and an ImgBean with top and bottom strings. The toString overrides nest, so
 * logging the root prints every entry, for example FestivalBean{status=0, data=[{showtime=0,
 * key=k, img={top=a, bottom=b}}]}. All classes are read through getters only.
 */
package jalvavio.xtsb.functions.frame.bean;

import java.util.List;

/**
 * 节日闪屏资源：{status, data[{showtime, key, img{top, bottom}}]}，showtime 为日期（"0" 为每天）
 */
public class FestivalBean {
    private int status;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public List<DataBean> getData() {
        return data;
    }

    @Override
    public String toString() {
        // A null data list prints as data=null, and a null img prints as img=null.
        return "FestivalBean{status=" + status + ", data=" + data + "}";
    }

    public static class DataBean {
        private String showtime;
        private String key;
        private ImgBean img;

        public String getShowtime() {
            return showtime;
        }

        public String getKey() {
            return key;
        }

        public ImgBean getImg() {
            return img;
        }

        @Override
        public String toString() {
            return "{showtime=" + showtime + ", key=" + key + ", img=" + img + "}";
        }

        public static class ImgBean {
            private String top;
            private String bottom;

            public String getTop() {
                return top;
            }

            public String getBottom() {
                return bottom;
            }

            @Override
            public String toString() {
                return "{top=" + top + ", bottom=" + bottom + "}";
            }
        }
    }
}
