package components.base.utils;

public class TraceUtils {

	public static String getMethodName(int level) {
		//	frame 0 is getStackTrace, frame 1 this method, frame 2 the method that calls it
		return Thread.currentThread().getStackTrace()[level + 2].getMethodName();
	}

	public static String getStackTrace() {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
