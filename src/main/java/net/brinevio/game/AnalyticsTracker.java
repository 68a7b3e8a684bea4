/*
 * Sends page views to Google Analytics as GET requests, with visitor and campaign counters packed
 * into __utma and __utmz cookie strings in the utmcc parameter. load restores or seeds the
 * counters and touch starts a session; trackPage sends nothing until touch has run. One request is
 * in flight at a time: trackPage sets sending and onComplete clears it. save writes the counters
 * back only after a page has gone out.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.NumberText;
import mojo.Platform;
import mojo.TextBuilder;
import mojo.TransferListener;

public final class AnalyticsTracker extends TransferListener {

	private String accountId;
	private String domain;

	/**
	 * CRC-32 of the device id's UTF-8 bytes with the sign bit cleared, so it prints as a
	 * non-negative number in the cookie.
	 */
	private int domainHash;
	private int sessionCount;
	private long firstVisit;
	private long lastVisit;
	private long currentVisit;
	private long campaignTime;
	private int campaignSession;
	private int campaignHits;
	
	private String campaignSource;
	private String campaignParams;
	
	private String userAgent;
	private boolean pageSent;
	private String lastPage;

	private TextBuilder urlBuffer;
	private int prefixLength;
	
	private boolean sending;
	
	public static AnalyticsTracker instance;
	
	public AnalyticsTracker(String accountId, String domain) {
		instance = this;		
		this.accountId = accountId;
		this.domain = emptyToNull(domain);
	}

	/**
	 * Null and "" both become null, so an empty domain omits utmhn, and a campaign saved as null,
	 * which readString returns as "", loads back as none.
	 */
	private static String emptyToNull(String value) {
		return (value == null) || (value.length() == 0) ? null : value;
	}
	
	public final boolean save(PacketBuffer out) {
		// Nothing is written until trackPage has sent a page; the return value tells the caller
		// whether out was filled.
		boolean dirty = pageSent;
		if (dirty) {
			out.writeByte(0); // version
			out.writeInt(domainHash);
			out.writeInt(sessionCount);
			out.writeLong(firstVisit);
			// The current visit is saved here, and load reads it back into lastVisit, so the next
			// run's cookie reports it as the previous visit.
			out.writeLong(currentVisit);
			out.writeLong(campaignTime);
			out.writeInt(campaignSession);
			out.writeInt(campaignHits);
			out.writeString(campaignSource);
		}
		return dirty;
	}
	
	public final void load(PacketBuffer in) {
		if (in != null) {
			try {
				in.readByte(); // version
				domainHash = in.readInt();
				sessionCount = in.readInt();
				firstVisit = in.readLong();
				lastVisit = in.readLong();
				campaignTime = in.readLong();
				campaignSession = in.readInt();
				campaignHits = in.readInt();
				campaignSource = emptyToNull(in.readString());
			} catch (Exception ex) {
				// Any read failure, such as data too short for every field, drops all loaded
				// values in favour of resetState.
				try {
					resetState();
				} catch (Exception ex2) {
					resetState();
				}
			}
		} else {
			// With no saved data only the hash is seeded; firstVisit stays 0, so touch records
			// this session as the first visit.
			String udid = Platform.getDeviceId();
			domainHash = hashString(udid) & 0x7fffffff;
		}
	}

	private void resetState() {
		String udid = Platform.getDeviceId();
		domainHash = hashString(udid) & 0x7fffffff;
		sessionCount = 0;
		firstVisit = 0;
		lastVisit = 0;
		campaignTime = 0;
		campaignSession = 0;
		campaignHits = 0;
		campaignSource = null;
	}

	/**
	 * term and content are left out when null. If a session has already started, the campaign
	 * applies at once and the cached URL prefix is rebuilt so the next hit carries it.
	 */
	public final void setCampaign(String name, String source, String medium, String content, String term) {
		TextBuilder results = new TextBuilder();
		results.append("utmcsr=").append(source);
		results.append("|utmccn=").append(name);
		results.append("|utmcmd=").append(medium);
		if (term != null) results.append("|utmctr=").append(term);
		if (content != null) results.append("|utmcct=").append(content);
		campaignParams = results.toString();
		if (currentVisit != 0) {
			updateCampaign(Platform.currentTimeMillis() / 1000);
		}
		if (urlBuffer != null) {
			prefixLength = buildUrlPrefix(urlBuffer);
		}
	}

	public final void touch() {
		// Times are in seconds. Example: the first call at time 1000 sets firstVisit, lastVisit
		// and currentVisit to 1000 and sessionCount to 1.
		sessionCount++;
		long now = Platform.currentTimeMillis() / 1000;
		if (firstVisit == 0) {
			firstVisit = now;
			lastVisit = now;
		}
		currentVisit = now;
		updateCampaign(now);
	}
	
	private void updateCampaign(long now) {
		// Only a changed campaign is counted: its time and session number are recorded and
		// campaignHits grows by one, while repeating the same campaign changes nothing.
		if (!Platform.equalsSafe(campaignSource, campaignParams)) {
			campaignTime = now;
			campaignSession = sessionCount;
			++campaignHits;
			campaignSource = campaignParams;
		}
	}
	
	public final void trackPage(String page) {
		// A page goes out only after touch, while no request is pending, and only when it differs
		// from the last page sent.
		if ((page != null) && (currentVisit != 0) && !sending && !Platform.equalsSafe(lastPage, page)) {
			// Returns before lastPage is set, so the same page can still be sent once the network
			// is back.
			if (!Platform.isNetworkConnected()) return;
			lastPage = page;
			pageSent = true;
			if (urlBuffer == null) {
				urlBuffer = new TextBuilder(512);
				prefixLength = buildUrlPrefix(urlBuffer);
			}
			// Truncating to the cached prefix drops the previous hit's utmn and utmp. The prefix,
			// cookie values included, is built on the first hit and rebuilt only by setCampaign.
			urlBuffer.setLength(prefixLength);
			int r = (int) Platform.currentTimeMillis() & 0x7fffffff;
			NumberText.writeInt(urlBuffer.append("&utmn="), r);
			urlBuffer.append("&utmp=").append(JsonUtils.encodeUriComponent(page));
			String url = urlBuffer.toString();
			// Built once: app name/version plus the user agent from its first space onward, then
			// sent as the request's User-Agent.
			if (userAgent == null) {
				TextBuilder tb = new TextBuilder();
				tb.append(GameScreen.getAppName()).append("/").append(GameScreen.getAppVersion());
				String ua = Platform.getUserAgent();
				if (ua != null) {
					int idx = ua.indexOf(' ');
					if (idx > 0) {
						tb.append(ua, idx, ua.length());
					}
				}
				userAgent = tb.toString();
			}
			sending = true;
			HttpRequest req = HttpRequest.createGet(url, null, 0);
			req.setUserAgent(userAgent);
			Transfer t = Platform.newTransfer(req, new HttpResponse());
			t.setListener(instance);
			t.execute();
		}
	}	

	private int buildUrlPrefix(TextBuilder buffer) {
		String cookie = buildCookieUtma(campaignSource);		
		int sw = Platform.getScreenWidth();
		int sh = Platform.getScreenHeight();
		buffer.clear();
		buffer.append(System.getProperty("brinevio.analytics", "http://www.google-analytics.com/__utm.gif"));
		buffer.append("?utmwv=4.8.1ma");
		buffer.append("&utmcs=UTF-8");
		TextBuilder resolution = buffer.append("&utmsr=");
		NumberText.writeInt(resolution, sw);
		NumberText.writeInt(resolution.append('x'), sh);
		buffer.append("&utmul=").append(GameScreen.getLanguage());
		buffer.append("&utmac=").append(accountId);
		if (domain != null) {
			buffer.append("&utmhn=").append(domain);
		}
		buffer.append("&utmcc=").append(JsonUtils.encodeUriComponent(cookie));
		return buffer.length();
	}

	private String buildCookieUtma(String utm) {
		TextBuilder sb = new TextBuilder();
		// Example: hash 123, firstVisit and lastVisit 1000, currentVisit 2000 and sessionCount 2
		// give __utma=1.123.1000.1000.2000.2;
		sb.append("__utma=");
		sb.append('1').append('.');
		NumberText.writeLong(sb, domainHash); // domain hash
		sb.append('.');
		NumberText.writeLong(sb, firstVisit);
		sb.append('.');
		NumberText.writeLong(sb, lastVisit);
		sb.append('.');
		NumberText.writeLong(sb, currentVisit);
		sb.append('.');
		NumberText.writeInt(sb, sessionCount);
		sb.append(';');
		// The __utmz part follows only once a campaign has been recorded, carrying
		// updateCampaign's time, session and hit count.
		if (utm != null) {
			sb.append("+__utmz=");
			sb.append('1').append('.');
			NumberText.writeLong(sb, campaignTime);
			sb.append('.');
			NumberText.writeInt(sb, campaignSession);
			sb.append('.');
			NumberText.writeInt(sb, campaignHits);
			sb.append('.');
			sb.append(utm);
			sb.append(';');
		}
		return sb.toString();
	}	

	@Override
	public final void onComplete(int id, Object owner, Object param) {
		((Transfer) owner).getResponse();
		sending = false;
	}
	

	private static int hashString(String data) {
		byte[] buffer = JsonUtils.toUtf8Bytes(data);
		return Crc32.compute(buffer, 0, buffer.length);
	}
	
}
