package androidx.test.ext.junit;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int WhiteBackgroundDialogTheme = 2132083551;
        public static final int WhiteBackgroundTheme = 2132083552;

        private style() {
        }
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131363320;

        private id() {
        }
    }
}
