/*
 * String constants used by launcher requests and responses: the service name, the operating-system
 * and architecture values a Request reports, and placeholder tokens. Nested holder classes group
 * these constants, and private constructors stop any holder from being instantiated.
 */
package de.bradavio.launcher.api;

public class LauncherConstants {

    public static final String SERVICE_NAME = "t2med_aps_service";

    private LauncherConstants() {
    }

    /**
     * These values are the ones documented for Request.getOs().
     */
    public static class OSConstants {
        public static final String WINDOWS = "windows";
        /**
         * for linux & unix
         */
        public static final String LINUX = "linux";
        public static final String MAC = "mac";

        private OSConstants() {
        }
    }

    /**
     * These values are the ones documented for Request.getArch(): 64, 32 or aarch64.
     */
    public static class ArchConstants {
        public static final String ARCH_64 = "64";
        public static final String ARCH_ARM_64 = "aarch64";
        public static final String ARCH_32 = "32";

        private ArchConstants() {
        }
    }

    /**
     * Each token has the ${NAME} form, and its NAME matches its constant's name, e.g. JAR_DIR
     * holds ${JAR_DIR}.
     */
    public static class Variables {
        public static final String FILE_SEPERATOR = "${FILE_SEPERATOR}";
        public static final String APPLICATION_DIR = "${APPLICATION_DIR}";
        public static final String DESTINATION_DIR = "${DESTINATION_DIR}";
        public static final String JAR_DIR = "${JAR_DIR}";
        public static final String LAUNCHER_SKIP_NEXT_AUTO_RECONNECT_FILE = "${LAUNCHER_SKIP_NEXT_AUTO_RECONNECT_FILE}";
        public static final String LAUNCHER_DIR = "${LAUNCHER_DIR}";
        public static final String NATIVE_LAUNCHER_START_COMMAND = "${NATIVE_LAUNCHER_START_COMMAND}";

        private Variables() {
        }
    }

}
