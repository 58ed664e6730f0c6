package com.calvoria.mfresh;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int banner = 0x7f020000;
		public static final int ic_launcher = 0x7f020001;
	}
	public static final class id {
		public static final int ScanButton = 0x7f070002;
		public static final int cameraPreview = 0x7f070000;
		public static final int scanText = 0x7f070001;
	}
	public static final class layout {
		public static final int main = 0x7f030000;
	}
	public static final class raw {
		public static final int umeng_push_notification_default_sound = 0x7f040000;
	}
	public static final class string {
		public static final int app_name = 0x7f050000;
	}
	public static final class style {
		public static final int ict = 0x7f060000;
	}
}
