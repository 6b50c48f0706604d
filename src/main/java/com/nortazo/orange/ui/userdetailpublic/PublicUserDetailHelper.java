/*
 * Opens the public profile screen for a user. When asked, it first checks the block list, and for
 * a blocked user it posts a warning toast event instead of navigating. Otherwise it passes the
 * user through the remote-profile mapping, serializes it to JSON under the "user" extra and starts
 * PublicUserDetailActivity. The two-argument overload always performs the block check.
 */
package com.nortazo.orange.ui.userdetailpublic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.rejowan.cutetoast.CuteToast;

public class PublicUserDetailHelper {

    public static void openUserDetail(Context context, User user) {
        openUserDetail(context, user, true);
    }

    /**
     * A null user does nothing, and any exception from the services, the serialization or
     * startActivity is logged and swallowed, so callers never see a failure.
     */
    public static void openUserDetail(Context context, User user, boolean checkBlocked) {
        if (user != null) {
            try {
                if (checkBlocked && UserBlockListService.getInstance().isBlocked(user.getId())) {
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_comment_blocked_notice", CuteToast.WARN));
                    return;
                }
                // Runs before serialization, so any changes it makes to the user object end up in
                // the JSON extra.
                UserService.getInstance().mapUserFromRemoteProfile(user);
                Bundle bundle = new Bundle();
                bundle.putString("user", JsonUtils.objectToJson(user));

                Intent intent = new Intent(context, PublicUserDetailActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }
}
