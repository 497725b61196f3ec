package org.bouncycastle.asn1;

import java.io.IOException;

/**
 * DER UTC time class.
 */
public class DERUTCTime extends DERObject {
	String time;

	public DERUTCTime(String time) {
		this.time = time;
	}

	DERUTCTime(byte[] bytes) {

		char[] dateC = new char[bytes.length];

		for (int i = 0; i != dateC.length; i++) {
			dateC[i] = (char) (bytes[i] & 0xff);
		}

		time = new String(dateC);
	}

	/**
	 * return the time as a string with an explicit GMT offset. The internal
	 * time string is a UTC time such as YYMMDDHHMMZ, YYMMDDHHMMSSZ or
	 * YYMMDDHHMMSS+hhmm.
	 */
	public String getTime() {
		if (time.length() == 11) {
			return time.substring(0, 10) + "00GMT+00:00";
		} else if (time.length() == 13) {
			return time.substring(0, 12) + "GMT+00:00";
		} else if (time.length() == 17) {
			return time.substring(0, 12) + "GMT" + time.substring(12, 15) + ":"
					+ time.substring(15, 17);
		}

		return time;
	}

	public String getAdjustedTime() {
		String d = getTime();

		if (d.charAt(0) < '5') {
			return "20" + d;
		} else {
			return "19" + d;
		}
	}

	@Override
	void encode(DEROutputStream out) throws IOException {
		out.writeEncoded(23, time.getBytes());
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof DERUTCTime)) {
			return false;
		}

		return time.equals(((DERUTCTime) o).time);
	}

	@Override
	public int hashCode() {
		return time.hashCode();
	}

}
