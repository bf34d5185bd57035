/*
 * Turns a version string into a Jackson Version: the text is split at any of - _ . / ; :, the
 * first three pieces give major, minor and patch, and a fourth piece becomes the snapshot label.
 */
package unnamed;

import com.fasterxml.jackson.core.Version;

import java.util.regex.Pattern;

public class VersionParser {
   private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[-_./;:]");

   public static Version parseVersion(String versionStr, String groupId, String artifactId) {
      // Null, empty or blank input gives null; e.g. "2.4.1-SNAPSHOT" gives 2, 4, 1 and "SNAPSHOT",
      // and any pieces after the fourth are dropped.
      if (versionStr != null && (versionStr = versionStr.trim()).length() != 0) {
         String[] parts = SEPARATOR_PATTERN.split(versionStr);
         int major = parseVersionPart(parts[0]);
         int minor = parts.length > 1?parseVersionPart(parts[1]):0;
         int patchLevel = parts.length > 2?parseVersionPart(parts[2]):0;
         String snapshot = null;
         if(parts.length > 3) {
            snapshot = parts[3];
         }

         return new Version(major, minor, patchLevel, snapshot, groupId, artifactId);
      } else {
         return null;
      }
   }

   protected static int parseVersionPart(String partStr) {
      int value = 0;

      // Reads leading decimal digits (48 to 57 are '0' to '9') and stops at the first other char:
      // "12beta" gives 12, "rc1" gives 0.
      for(int i = 0; i < partStr.length(); ++i) {
         char ch = partStr.charAt(i);
         if(ch > 57 || ch < 48) {
            break;
         }

         int digit = ch - 48;
         value = value * 10 + digit;
      }

      return value;
   }

   /**
    * Always throws a RuntimeException.
    */
   public static final void throwInternalError() {
      throw new RuntimeException("Internal error: this code path should never get executed");
   }
}
