/*
 * Default error output. For data calls it builds a result map holding a code and a message; for
 * pages it writes a small HTML error page to the current thread's response.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileConstant;
import com.ai.ipu.server.util.MobileException;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import javax.servlet.http.HttpServletResponse;

/**
 * @Description: 默认的异常处理
 */
public class DefaultExceptionHandler implements IExceptionHandler {

    /**
     * 错误结果：X_RESULTCODE为异常携带的结果码(没有时为-1)，X_RESULTINFO为异常信息
     */
    @Override
    public Object dataError(Exception e, String action, String data) throws Exception {
        IData result = new DataMap();
        // A MobileException supplies its own code, and any other exception gets the shared error
        // code; for example, a NullPointerException with no message yields ERROR_CODE and the text
        // null.
        String code = e instanceof MobileException ? ((MobileException) e).getCode() : MobileConstant.Result.ERROR_CODE;
        result.put(MobileConstant.Server.X_RESULTCODE, code);
        result.put(MobileConstant.Server.X_RESULTINFO, String.valueOf(e.getMessage()));
        return result;
    }

    /**
     * 输出可读的错误页面
     */
    @Override
    public void pageError(Exception e, String action, String data) throws Exception {
        HttpServletResponse response = ServletManager.getResponse();
        response.setContentType(MobileConstant.MINE_TYPE_HTML + ";charset=" + ServletManager.encode);
        response.getWriter().print(new StringBuilder("<html><body><h3>页面[")
                .append(escape(action)).append("]出错</h3><p>")
                .append(escape(e.getMessage())).append("</p></body></html>")
                .toString());
        response.getWriter().flush();
    }

    private static String escape(String text) {
        // String.valueOf turns null into the text null before escaping, and & is replaced first so
        // that the entities added afterwards are not escaped a second time.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
