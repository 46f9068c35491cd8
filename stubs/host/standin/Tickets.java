/*
 * Stands in for the ticket store shared by the identification server and the IM server: the identification
 * stand-in issues a ticket when it accepts a user's password, and the IM server stand-in checks it at login.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tickets {

	private static final Map<String, String> TICKETS = new HashMap<String, String>();

	/** 为用户发一张新票据（取代旧的） */
	public static synchronized String issue(String usercode) {
		String ticket = UUID.randomUUID().toString().replace("-", "");
		TICKETS.put(usercode.toLowerCase(), ticket);
		return ticket;
	}

	/** 票据是否是发给该用户的 */
	public static synchronized boolean check(String usercode, String ticket) {
		return usercode != null && ticket != null && ticket.equals(TICKETS.get(usercode.toLowerCase()));
	}
}
