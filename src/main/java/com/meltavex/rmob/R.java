package com.meltavex.rmob;

public final class R {
	public static final class string {
		public static int app_name=2130903040;
		public static int image_error=2130903041;
		
		public static int network_unavailable = 2130903042;
		
	}
	public static final class drawable {
		public static int ic_launcher=2130837504;
		public static int ic_mood_cancel = 2130837505;
	}
	
	public static final class dimen {
		public static int activity_horizontal_margin=2130968576;
	}
	
	public static final class attr{
	}
}
