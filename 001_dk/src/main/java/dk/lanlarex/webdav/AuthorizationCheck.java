/*
 * Holds one access decision stamped with its creation time, so a caller can reuse it until it is
 * older than a maximum age.
 */
package dk.lanlarex.webdav;

public class AuthorizationCheck {
    
        private long createTime = System.currentTimeMillis();
        private boolean grantAccess = false;
        
        public AuthorizationCheck(boolean authorized) {
            this.grantAccess = authorized;
        }
        
        boolean isValid(int maxAgeSeconds) {
            // Integer division truncates, so 1999 ms counts as 1 second.
            long ageInSeconds = (System.currentTimeMillis() - createTime) / 1000;
            return ageInSeconds <= maxAgeSeconds;
        }
        boolean grantAccess() {
            return grantAccess;
        }
    }
