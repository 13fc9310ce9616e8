/*
 * Static string helpers that make random ids, reverse a comma-separated list while keeping
 * backslash-escaped commas intact, and join the names of Named items.
 */
package com.welnotix.cert.storage;

import com.welnotix.cert.storage.types.Named;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class CertUtils {
    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        // A UUID string is 36 characters with four hyphens, so upper-casing it and removing the
        // hyphens leaves 32 hex digits.
        return uuid.toString().toUpperCase().replaceAll("-", "");
    }

    public static String reverseList(String source) {
        String delimiter = ",";
        // split on commas that are not escaped with a backslash
        String[] nv = source.split("(?<!\\\\)" + delimiter);
        StringBuilder ns = new StringBuilder(source.length());
        // Appends the parts from last to first, so "CN=a,O=b\,c" becomes "O=b\,c,CN=a".
        // String.split drops trailing empty parts, so "a,b," becomes "b,a".
        for (int i = nv.length - 1; i >= 0; i--) {
            if (i != nv.length - 1) {
                ns.append(delimiter);
            }
            ns.append(nv[i]);
        }

        return ns.toString();
    }

    public static String join(Collection<? extends Named> collection, String delimiter) {
        // Returning "" here keeps iterator.next() from throwing on an empty collection.
        if (collection.size() == 0) {
            return "";
        }

        Iterator<? extends Named> iterator = collection.iterator();

        StringBuilder joiner = new StringBuilder();
        Named named = iterator.next();
        for(;;) {
            joiner.append(named.getName());
            if (iterator.hasNext()) {
                named = iterator.next();
                joiner.append(delimiter);
            } else {
                break;
            }
        }

        return joiner.toString();
    }
}
