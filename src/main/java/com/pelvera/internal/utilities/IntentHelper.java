package com.pelvera.internal.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for working with Intents.
 */
public class IntentHelper {

    /**
     * Generates an intent for a specified package. Looks for a package whose package name contains the passed string.
     * If there is more than on match, then the first one is returned. If there is none, then null is returned.
     *
     * @param context            A context to use for accessing the package manager.
     * @param intent             The intent that you will be using for launching an application. This intent is used to determine
     *                           which applications are capable of doing the job.
     * @param desiredPackageName The desired package name.
     * @return An intent for launching an application in a specified package.
     */
    public static Intent getIntentForPackage(Context context, Intent intent, String desiredPackageName) {
        if (intent == null) {
            throw new IllegalArgumentException("intent must not be null");
        }

        if (desiredPackageName == null) {
            throw new IllegalArgumentException("desiredPackageName must not be null");
        }

        // Copied so the caller's intent keeps no component; only the copy is targeted at the
        // matched activity.
        final Intent targeted = new Intent(intent);

        PackageManager packageManager = context.getPackageManager();
        // Only activities that can handle the given intent are candidates, in the order the
        // package manager returns them.
        final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
        for (final ResolveInfo resInfo : resInfos) {
            // A substring match, so "mail" matches any package whose name contains it; the first
            // hit wins even if later ones match more exactly.
            if (resInfo.activityInfo.packageName.contains(desiredPackageName)) {
                targeted.setComponent(new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name));
                return targeted;
            }
        }

        return null;
    }

    /**
     * Generates a chooser intent for selecting from a list of possible applications.
     *
     * @param context              A context to use for accessing the package manager.
     * @param intent               The intent that you will be using for launching an application. This intent is used to determine
     *                             which applications are capable of doing the job.
     * @param chooserTitle         The string to present as the title in the application chooser.
     * @param excludePackages      A list of package names that should be excluded from the choices.
     * @param packageToPutFirstSub A sub string to use for matching against package names for which package to put first.
     *                             If a match is found against one of the choices, then that choice is put at the top of the list.
     * @return The chooser intent for launching an application.
     */
    public static Intent getChooserIntent(Context context, Intent intent,
                                          String chooserTitle,
                                          List<String> excludePackages,
                                          String packageToPutFirstSub) {
        if (intent == null) {
            throw new IllegalArgumentException("intent must not be null");
        }

        if (chooserTitle == null) {
            throw new IllegalArgumentException("chooserMessage must not be null");
        }

        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);

        List<LabeledIntent> intentList = new ArrayList<>();

        boolean singleItemChosen = false;

        ResolveInfo chosenInfo = null;

        if (excludePackages == null) {
            excludePackages = new ArrayList<>();
        }

        for (final ResolveInfo resInfo : resInfos) {
            final String packageName = resInfo.activityInfo.packageName;
            boolean skipInfo = false;
            for (String pack : excludePackages) {
                if (packageName.contains(pack)) {
                    skipInfo = true;
                    break;
                }
            }
            if (skipInfo) {
                continue;
            }

            // The first package match becomes the pinned choice, but a taskAffinity match replaces
            // it every time, so the last affinity match wins. A null taskAffinity never matches.
            if ((packageToPutFirstSub != null &&
                    chosenInfo == null &&
                    packageName.contains(packageToPutFirstSub)) ||
                    (packageToPutFirstSub != null &&
                    resInfo.activityInfo.taskAffinity != null &&
                    resInfo.activityInfo.taskAffinity.contains(packageToPutFirstSub))) {
                chosenInfo = resInfo;
                continue;
            }

            // The first remaining match becomes the target package of the original intent
            if (!singleItemChosen) {
                // The first kept activity is carried by the chooser's own intent rather than by an
                // extra entry, so it is the one entry left out of intentList.
                intent.setPackage(packageName);
                singleItemChosen = true;
                continue;
            }
            final Intent targeted = new Intent();
            targeted.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
            targeted.setAction(intent.getAction());
            targeted.setType(intent.getType());
            // Extras are copied from the caller's intent, so every entry shares the same payload.
            targeted.putExtras(intent);

            intentList.add(new LabeledIntent(targeted, packageName, resInfo.loadLabel(packageManager), resInfo.icon));
        }

        // Put the selected information at the top of the list
        if (chosenInfo != null) {
            final String packageName = chosenInfo.activityInfo.packageName;

            // With nothing else kept, the pinned choice itself becomes the chooser intent's
            // package.
            if (!singleItemChosen) {
                // If there are no intents in the list then set the message as the package so that the correct choice is made.
                intent.setPackage(packageName);
            } else {
                final Intent targeted = new Intent();
                targeted.setComponent(new ComponentName(packageName, chosenInfo.activityInfo.name));
                // The pinned entry gets the action and type of the caller's intent.
                targeted.setAction(intent.getAction());
                targeted.setType(intent.getType());
                targeted.putExtras(intent);

                // Index 0 puts the pinned entry ahead of every other extra entry.
                intentList.add(0, new LabeledIntent(targeted, packageName, chosenInfo.loadLabel(packageManager), chosenInfo.icon));
            }
        }

        final Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
        // No EXTRA_INITIAL_INTENTS is set when the list is empty, so the chooser shows only what
        // the base intent resolves to.
        if (intentList.size() > 0) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        }

        return chooserIntent;
    }
}
