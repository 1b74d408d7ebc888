package de.prinora.mixxxremote;

public final class R {
	private R() { }

	public static final class string {
		private string() { }

		public static int app_name = 0x7f080001;
	}

	public static final class style {
		private style() { }

		public static int Theme_MixxxRemote = 0x7f090008;
	}
}
