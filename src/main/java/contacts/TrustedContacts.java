package contacts;

import android.content.Context;

import java.util.ArrayList;

import kotlin.text.StringsKt;

/**
 * The trusted phones that syncState stores in matokia_native, joined by "|".
 */
public final class TrustedContacts {
    public static ArrayList<String> load(Context context) {
        String joined = context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE).getString("phones", "");
        ArrayList<String> phones = new ArrayList<>();
        // Blank entries, such as the single "" of an empty list, are dropped.
        for (String phone : joined.split("\\|")) {
            if (!StringsKt.isBlank(phone)) phones.add(phone);
        }
        return phones;
    }
}
