/*
 * Finds which of a fixed set of share destinations are installed and builds the list of
 * ShareVideoAction objects to offer. init registers five package names, each with a plain-text
 * type and an action carrying an icon and a tracking key, then stores the result of getActions in
 * a static list. getActions queries the package manager for ACTION_SEND activities once per
 * distinct type and binds each action to the first matching activity of its package.
 * getShareVideoActivities returns the stored list, which is null until init runs.
 */
package com.obtazo.reels.targetedintent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.obtazo.reels.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TargetedIntentMatcher {
    private static List<ShareVideoAction> shareVideoActivities;

    private static List<ShareVideoAction> getActions(Context context, Map<TargetIntent, ShareVideoAction> targets) {
        List<ResolveInfo> infos = new ArrayList<>();
        PackageManager pkgMgr = context.getPackageManager();
        // Collecting the types into a set gives one query per distinct type; with all five entries
        // plain text, only one query runs.
        Set<TargetIntent.Type> types = new HashSet<>();
        for (TargetIntent targetIntent : targets.keySet()) {
            types.add(targetIntent.getType());
        }

        List<Intent> intents = new ArrayList<>();
        for (TargetIntent.Type type : types) {
            intents.add(type.toIntent("android.intent.action.SEND"));
        }

        for (Intent intent : intents) {
            // Results of all queries are concatenated, so an activity that handles several types
            // can appear more than once; only the first match per package is used.
            infos.addAll(pkgMgr.queryIntentActivities(intent, 0));
        }

        // Keyed by package name and kept in insertion order, so the returned list follows the
        // registration order in init, and a package registered twice keeps only its first action.
        Map<String, ShareVideoAction> invites = new LinkedHashMap<>();
        for (Map.Entry<TargetIntent, ShareVideoAction> entry : targets.entrySet()) {
            TargetIntent targetIntent = entry.getKey();
            ShareVideoAction targetedAction = entry.getValue();
            String targetPackage = targetIntent.getPackageName();
            if (invites.containsKey(targetPackage)) {
                continue;
            }

            // bind the action to the first resolvable activity of the target package
            for (ResolveInfo info : infos) {
                if (TextUtils.equals(targetPackage, info.activityInfo.packageName)) {
                    ApplicationInfo applicationInfo;
                    // If the package can no longer be found, this entry is skipped and the loop
                    // tries any later match for the same package.
                    try {
                        applicationInfo = pkgMgr.getApplicationInfo(info.activityInfo.packageName, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        continue;
                    }

                    LaunchableActivity launchableActivity =
                        new LaunchableActivity(pkgMgr.getApplicationLabel(applicationInfo).toString(),
                            pkgMgr.getApplicationIcon(applicationInfo),
                            info.activityInfo.packageName,
                            info.activityInfo.name);
                    // The action object from the input map is mutated in place, so the instances
                    // created in init are the ones returned.
                    targetedAction.setTarget(launchableActivity);
                    invites.put(targetPackage, targetedAction);
                    break;
                }
            }
        }
        // Packages without a matching activity are simply absent, so the list can be empty.
        return new ArrayList<>(invites.values());
    }

    public static List<ShareVideoAction> getShareVideoActivities() {
        return shareVideoActivities;
    }

    public static void init(Context context) {
        Map<TargetIntent, ShareVideoAction> inviteFriendMatchingPackages = new LinkedHashMap<>();
        inviteFriendMatchingPackages.put(new TargetIntent("com.twitter.android", TargetIntent.Type.PLAIN_TEXT),
                new TwitterShareVideoAction(R.drawable.icon_twitter, "twitter"));
        inviteFriendMatchingPackages.put(new TargetIntent("com.facebook.katana", TargetIntent.Type.PLAIN_TEXT),
                new ShareVideoAction(R.drawable.icon_fb, "facebook"));
        inviteFriendMatchingPackages.put(new TargetIntent("com.obtazo.nemo", TargetIntent.Type.PLAIN_TEXT),
                new ShareVideoAction(R.drawable.icon_cubie, "cubie"));
        inviteFriendMatchingPackages.put(new TargetIntent("jp.naver.line.android", TargetIntent.Type.PLAIN_TEXT),
                new ShareVideoAction(R.drawable.icon_line, "line"));
        inviteFriendMatchingPackages.put(new TargetIntent("com.whatsapp", TargetIntent.Type.PLAIN_TEXT),
                new ShareVideoAction(R.drawable.icon_whatsapp, "whatsapp"));
        // Each call rebuilds and replaces the stored list, so calling again reflects apps that
        // were installed or removed since.
        shareVideoActivities = TargetedIntentMatcher.getActions(context, inviteFriendMatchingPackages);
    }
}
