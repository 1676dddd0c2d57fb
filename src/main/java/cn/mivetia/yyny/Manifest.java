/*
 * Holds permission name strings as compile-time constants, so code can refer to them without
 * retyping the literals. Each one is a plain string with no behaviour attached.
 */
package cn.mivetia.yyny;

public final class Manifest { 
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "cn.mivetia.fruit.permission.MIPUSH_RECEIVE";
        public static final String C2D_MESSAGE = "cn.mivetia.fruit.permission.C2D_MESSAGE";
        public static final String PROCESS_PUSH_MSG = "cn.mivetia.fruit.permission.PROCESS_PUSH_MSG";
        /**
         * Unlike the other five values, this one does not begin with the cn.mivetia.fruit prefix.
         */
        public static final String fruit="getui.permission.GetuiService.cn.yiyi.fruit" ;
        public static final String RECEIVE_MSG="cn.mivetia.fruit.permission.RECEIVE_MSG" ;
        public static final String MESSAGE = "cn.mivetia.fruit.push.permission.MESSAGE";
    }
}
