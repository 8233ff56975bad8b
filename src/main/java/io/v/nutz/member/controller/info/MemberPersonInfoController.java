/*
 * Renders the personal member info page for authenticated callers that hold the member.info.person
 * permission; it is the class's only action.
 */
package io.v.nutz.member.controller.info;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/member/person/info")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MemberPersonInfoController {

    @At("")
    @Ok("beetl:/platform/member/info/PersonInfo.html")
    @RequiresPermissions("member.info.person")
    public void index() {
    }
}
