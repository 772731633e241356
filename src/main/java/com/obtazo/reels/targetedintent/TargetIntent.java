/*
 * Pairs a package name with a content type, used to find that package's send activities. Type maps
 * each kind to a MIME pattern and builds an intent for a given action with that type.
 * TargetedIntentMatcher uses these objects as map keys and runs one query per distinct Type.
 */
package com.obtazo.reels.targetedintent;

import android.content.Intent;

public class TargetIntent {

    public enum Type {
        PLAIN_TEXT("text/plain"),
        IMAGE("image/*"),
        VIDEO("video/*");

        String typeString;

        Type(String typeString) {
            this.typeString = typeString;
        }

        public Intent toIntent(String action) {
            Intent intent = new Intent(action);
            intent.setType(typeString);
            return intent;
        }
    }

    private final String packageName;

    private final Type type;

    public TargetIntent(String packageName, Type type) {
        this.packageName = packageName;
        this.type = type;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final Type getType() {
        return type;
    }
}
