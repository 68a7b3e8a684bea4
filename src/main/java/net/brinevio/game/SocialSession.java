/*
 * Keeps the player's cloud session, tracks unsent high scores per mode, and talks to the game
 * server over signed HTTP requests. Each request method fills the shared formParams array with
 * key/value pairs and calls postRequest, which stores the request type in the transfer's status.
 * onEvent then uses that type to parse the reply or to route to handleError, and it reports each
 * outcome to listeners as a numeric dispatch code. Every request except login first checks
 * isReady, so login must succeed first. A separate branch of onEvent handles Facebook login events
 * and drives loginStage up to the server-side link. readState and writeState keep the session and
 * the masked pending scores between runs.
 */
package net.brinevio.game;

import mojo.EventDispatcher;
import mojo.GameScreen;
import mojo.NumberText;
import mojo.Platform;
import mojo.TextBuilder;

public final class SocialSession extends EventDispatcher
{
	/**
	 * Scratch array for request parameters as alternating keys and values; postRequest reads only
	 * the first count pairs. Every request reuses it, so its contents are valid only until the
	 * next call. Its 20 slots hold 10 pairs, and login needs at most 6.
	 */
	private static final String[] formParams = new String[20];
	/**
	 * Set by the constructor, so it refers to the most recently created session.
	 */
	public static SocialSession instance;
	/**
	 * Highest score per mode that the server has accepted. writeState does not save it, so it
	 * starts at zero on each run. Valid modes are 0 to 3.
	 */
	private static final int[] bestScores = new int[4];
	// pending scores per mode, stored XOR-masked
	private static final int[] pendingScores = new int[4];
	private String userId;
	private String userName;
	private String userLocation;
	private String savedKey;
	private String sessionToken;
	/**
	 * 0 means the session never expires, 1 marks it expired, and any other value is an absolute
	 * time in milliseconds that isReady compares with the clock.
	 */
	private long sessionExpiry;
	/**
	 * Blocks a second login request while one is in flight; a reply or an error for request type 1
	 * clears it.
	 */
	private boolean loading;
	/**
	 * Mode and value of the score being uploaded, used when the upload reply arrives.
	 */
	private int boardMode;
	private int boardValue;
	/**
	 * Name sent by changeName; it becomes userName only after the server confirms it.
	 */
	private String pendingName;
	/**
	 * News items with a timestamp at or before this time are marked as already loaded.
	 */
	private long lastSync;
	/**
	 * Facebook link progress: 1 after the platform login, 2 once the link request is sent, 3 once
	 * the server confirms it.
	 */
	private int loginStage;
	private String facebookId;
	private String fullName;
	private String firstName;
	private String lastFacebookToken;
	/**
	 * One map serves two purposes: postRequest clears it and fills it with each request body, and
	 * every signed reply is checked through Signing.verify with it.
	 */
	private ObjectMap jsonParser = new ObjectMap();
	private String projectId;
	private String productId;
	private String distributionId;
	private String versionId;
	private String deviceKey;

	public SocialSession(String projectId)
	{
		SocialSession.instance = this;
		Signing.init();
		for (int i = 0; i < SocialSession.pendingScores.length; ++i)
		{
			// XOR with the mask gives 0, so every mode starts with no pending score.
			SocialSession.pendingScores[i] = -1732584194;
		}
		this.projectId = projectId;
		this.productId = GameScreen.getAppName();
		this.distributionId = GameScreen.getAppId();
		this.versionId = GameScreen.getAppVersion();
		// readState compares this key with the saved key to detect a session saved under another
		// product, distribution or version.
		this.deviceKey = this.productId + "-" + this.distributionId + "-" + this.versionId;
	}

	/**
	 * Reads the layout written by writeState. Version 0 data has no location string. Any read
	 * failure drops the whole session and forces a fresh login, but scores already read stay.
	 */
	public final void readState(PacketBuffer buffer)
	{
		if (buffer != null)
		{
			try
			{
				int version = buffer.readByte();
				// A count above the four slots throws, which drops the session in the catch below.
				int scoreCount = buffer.readShort();
				for (int i = 0; i < scoreCount; ++i)
				{
					SocialSession.pendingScores[i] = buffer.readInt() ^ -1732584194;
				}
				this.savedKey = buffer.readString();
				this.sessionToken = buffer.readString();
				this.sessionExpiry = buffer.readLong();
				// A session saved under another product, distribution or version key keeps its
				// token but is marked expired, so the next login renews it.
				if (!Platform.equalsSafe(this.deviceKey, this.savedKey))
				{
					this.sessionExpiry = 1L;
				}
				this.userId = buffer.readString();
				this.userName = buffer.readString();
				if (version > 0)
				{
					this.userLocation = buffer.readString();
				}
				this.lastSync = buffer.readLong();
				// The saved stage is read only to move past its byte and is then reset, so every
				// load starts the Facebook link again.
				this.loginStage = buffer.readByte();
				this.loginStage = 0;
			}
			catch (Exception ex)
			{
				this.savedKey = null;
				this.sessionToken = null;
				this.sessionExpiry = 1L;
				this.userId = null;
				this.userName = null;
				this.userLocation = null;
				this.lastSync = 0L;
				this.loginStage = 0;
			}
		}
	}

	public final void writeState(PacketBuffer buffer)
	{
		// Writes version 1, so readState also reads the location string back.
		buffer.writeByte(1);
		buffer.writeShort(SocialSession.pendingScores.length);
		for (int i = 0; i < SocialSession.pendingScores.length; ++i)
		{
			buffer.writeInt(SocialSession.pendingScores[i] ^ -1732584194);
		}
		buffer.writeString(this.savedKey);
		buffer.writeString(this.sessionToken);
		buffer.writeLong(this.sessionExpiry);
		buffer.writeString(this.userId);
		buffer.writeString(this.userName);
		buffer.writeString(this.userLocation);
		buffer.writeLong(this.lastSync);
		buffer.writeByte(this.loginStage);
	}

	@Override
	public final void onEvent(int status, Object task, Object result)
	{
		// A non-null task is a server Transfer; a null task is a Facebook login event with its
		// data in result.
		if (task != null)
		{
			switch (status)
			{
				case 1:
				case 2:
					this.handleError((Transfer) task);
					break;
				case 3:
					try
					{
						Transfer request = (Transfer) task;
						// The transfer's status holds the request type that postRequest set, not
						// an HTTP code.
						int requestType = request.getStatus();
						HttpResponse response = request.getResponse();
						switch (requestType)
						{
							case 1:
								this.loading = false;
								String jsonText = response.getText();
								ObjectMap jsonSession = Signing.verify(this.jsonParser, jsonText);
								if (jsonSession != null)
								{
									this.sessionToken = JsonUtils.optString(jsonSession, "session", null);
									// expires is given in hours and defaults to 168. For example,
									// 24 becomes now + 24 × 3,600,000 = now + 86,400,000 ms. A
									// value of 0 is kept as never expiring, and a negative value
									// makes isReady fail.
									this.sessionExpiry = JsonUtils.optInt(jsonSession, "expires", 168);
									if (this.sessionExpiry > 0)
									{
										this.sessionExpiry = Platform.currentTimeMillis() + this.sessionExpiry * 3600000;
									}
									this.userId = JsonUtils.optString(jsonSession, "id", null);
									this.userName = JsonUtils.optString(jsonSession, "name", null);
									this.userLocation = JsonUtils.optString(jsonSession, "location", null);
									// Success needs both a token and a name; otherwise listeners
									// get failure code 1 even though the other fields were already
									// overwritten.
									if (this.sessionToken != null && this.userName != null)
									{
										this.savedKey = this.deviceKey;
										this.dispatch(2, null);
									}
									else
									{
										this.dispatch(1, null);
									}
								}
								else
								{
									this.dispatch(1, null);
								}
								break;
							case 2:
								this.userName = this.pendingName;
								this.dispatch(12, null);
								break;
							case 3:
								ObjectList newsJson = JsonUtils.parseArray(response.getText());
								if (newsJson != null)
								{
									long now = Platform.currentTimeMillis();
									NewsItem[] newsEntries = new NewsItem[newsJson.getSize()];
									for (int t = 0; t < newsEntries.length; ++t)
									{
										NewsItem entry = new NewsItem();
										ObjectMap item = (ObjectMap) newsJson.get(t);
										int age = JsonUtils.optInt(item, "time", 0);
										entry.link = JsonUtils.optString(item, "link", null);
										entry.name = JsonUtils.optString(item, "title", null);
										entry.message = JsonUtils.optString(item, "message", null);
										entry.pictureUrl = JsonUtils.optString(item, "picture", null);
										// time is the item's age in seconds. An age of 60 gives a
										// timestamp one minute ago, and the item counts as loaded
										// when that is not later than lastSync.
										entry.loaded = ((entry.timestamp = now - 1000L * age) <= this.lastSync);
										newsEntries[t] = entry;
									}
									this.dispatch(8, newsEntries);
								}
								else
								{
									this.dispatch(7, null);
								}
								break;
							case 4:
								String json = response.getText();
								ObjectMap jsonResult = Signing.verify(this.jsonParser, json);
								String productName = null;
								LocaleEntry product = null;
								// Only a verified reply that names a product known to LocaleTable
								// is accepted. It is turned into a purchase Resource posted to the
								// billing listener with action 5, the same path as a billing
								// result, and listeners get the product label with code 10.
								if (jsonResult != null && (productName = JsonUtils.optString(jsonResult, "product", null)) != null
										&& (product = LocaleTable.instance.findByName(productName)) != null)
								{
									Resource purchase = new Resource();
									purchase.setStatus(0);
									purchase.setName(product.alias);
									purchase.setTimestamp(Platform.currentTimeMillis());
									purchase.setUrl(product.alias);
									Resource[] purchases = new Resource[] { purchase };
									PostTask.post(Platform.getBilling(), 5, purchases);
									this.dispatch(10, product.label);
								}
								else
								{
									this.dispatch(9, null);
								}
								break;
							case 5:
								SocialSession.bestScores[this.boardMode] = Math.max(SocialSession.bestScores[this.boardMode], this.boardValue);
								// Resets the slot to the masked zero, so hasPendingScore returns
								// false until a better score is reported.
								SocialSession.pendingScores[this.boardMode] = -1732584194;
								this.dispatch(4, null);
								break;
							case 6:
								ObjectList leaderboard = JsonUtils.parseArray(response.getText());
								if (leaderboard != null)
								{
									ScoreRow[] cloudleaders = new ScoreRow[leaderboard.getSize()];
									for (int j = 0; j < cloudleaders.length; ++j)
									{
										ObjectMap map = (ObjectMap) leaderboard.get(j);
										int me = JsonUtils.optInt(map, "me", 0);
										int rank = JsonUtils.optInt(map, "rank", -1);
										int score = JsonUtils.optInt(map, "score", 0);
										String name = JsonUtils.optString(map, "name", null);
										ScoreRow entry = new ScoreRow();
										// The row flagged "me" is the player's, and its name
										// replaces the local userName.
										if (me != 0)
										{
											entry.highlighted = true;
											this.userName = name;
										}
										entry.rank = rank;
										entry.score = score;
										entry.name = name;
										cloudleaders[j] = entry;
									}
									this.dispatch(6, cloudleaders);
								}
								else
								{
									this.dispatch(5, null);
								}
								break;
							case 7:
								// Stage 3 means the Facebook id is linked on the server.
								// reportFacebookLink reports success only from this stage.
								this.loginStage = 3;
								this.dispatch(14, null);
								break;
							case 8:
								ObjectList friends = JsonUtils.parseArray(response.getText());
								if (friends == null)
								{
									this.dispatch(17, null);
								}
								else
								{
									ScoreRow[] friendLeaderboard = this.parseEntries(friends);
									this.dispatch(18, friendLeaderboard);
								}
								break;
							case 9:
								ObjectList globals = JsonUtils.parseArray(response.getText());
								if (globals == null)
								{
									this.dispatch(19, null);
								}
								else
								{
									ScoreRow[] globalLeaderboard = this.parseEntries(globals);
									this.dispatch(20, globalLeaderboard);
								}
								break;
						}
					}
					catch (Exception ex)
					{
						this.handleError((Transfer) task);
					}
					break;
			}
		}
		else
		{
			switch (status)
			{
				case 1:
				case 2:
					this.dispatch(13, "Facebook login failed");
					break;
				case 3:
					// A new access token clears the cached Facebook id, so the profile from event
					// 8 must supply it again before linking. With a cached id, linking starts at
					// once.
					this.loginStage = 1;
					FacebookUser facebook = (FacebookUser) result;
					String accessToken = facebook.getName();
					if (!Platform.equalsSafe(accessToken, this.lastFacebookToken))
					{
						this.facebookId = null;
						this.lastFacebookToken = accessToken;
					}
					if (this.facebookId != null && this.facebookId.length() != 0)
					{
						this.loginStage = 2;
						this.linkFacebook();
					}
					break;
				case 7:
					this.reportFacebookLink();
					break;
				case 8:
					String jsonText = (String) result;
					ObjectMap facebookJson = JsonUtils.parseObject(jsonText);
					if (facebookJson != null)
					{
						// The profile is used only right after the platform login at stage 1; at
						// any other stage, listeners get code 16.
						if (this.loginStage == 1)
						{
							this.facebookId = JsonUtils.optString(facebookJson, "id", null);
							this.fullName = JsonUtils.optString(facebookJson, "name", null);
							this.firstName = JsonUtils.optString(facebookJson, "first_name", null);
							if (this.facebookId == null || this.fullName == null || this.firstName == null)
							{
								this.dispatch(13, null);
							}
							else
							{
								this.loginStage = 2;
								this.linkFacebook();
							}
						}
						else
						{
							this.dispatch(16, null);
						}
					}
					else
					{
						// A reply that does not parse reports the link as done or failed from
						// loginStage alone.
						this.reportFacebookLink();
					}
					break;
			}
		}
	}

	/**
	 * Maps a failed request type to its failure code. A 4xx reply also expires the session, so the
	 * next login logs in again.
	 */
	private void handleError(Transfer request)
	{
		int requestType = request.getStatus();
		// Unlike the request type above, this is the HTTP status. For example, 401 sets the expiry
		// to 1, so isReady fails and the next login sends the old token as "renew".
		int code = request.getResponse().getStatus();
		if (code >= 400 && code < 500)
		{
			this.sessionExpiry = 1L;
		}
		switch (requestType)
		{
			case 1:
				this.loading = false;
				this.dispatch(1, null);
				break;
			case 2:
				this.dispatch(11, null);
				break;
			case 3:
				this.dispatch(7, null);
				break;
			case 4:
				this.dispatch(9, null);
				break;
			case 5:
				this.dispatch(3, null);
				break;
			case 6:
				this.dispatch(5, null);
				break;
			case 7:
				this.dispatch(13, null);
				break;
			case 8:
				this.dispatch(17, null);
				break;
			case 9:
				this.dispatch(19, null);
				break;
		}
	}

	public final boolean isReady()
	{
		// Requires a non-empty token, and either expiry 0 (never) or a current time before the
		// expiry.
		return this.sessionToken != null && this.sessionToken.length() > 0 && (this.sessionExpiry == 0 || Platform.currentTimeMillis() < this.sessionExpiry);
	}

	public final void login()
	{
		// A valid session is reported at once with code 2 and no request is sent; while a login is
		// loading, further calls do nothing.
		if (this.isReady())
		{
			this.dispatch(2, null);
		}
		else if (!this.loading)
		{
			String udid = Platform.getDeviceId();
			String tag = GameScreen.getLanguage();
			int i = 0;
			SocialSession.formParams[i++] = "project";
			SocialSession.formParams[i++] = this.projectId;
			SocialSession.formParams[i++] = "product";
			SocialSession.formParams[i++] = this.productId;
			SocialSession.formParams[i++] = "distribution";
			SocialSession.formParams[i++] = this.distributionId;
			SocialSession.formParams[i++] = "language";
			SocialSession.formParams[i++] = tag;
			SocialSession.formParams[i++] = "udid";
			SocialSession.formParams[i++] = udid;
			// An old token, even an expired one, is sent for renewal.
			if (this.sessionToken != null && this.sessionToken.length() > 0)
			{
				SocialSession.formParams[i++] = "renew";
				SocialSession.formParams[i++] = this.sessionToken;
			}
			this.loading = true;
			// The token is cleared while the request is in flight, so isReady fails and other
			// requests report failure until the reply arrives.
			this.sessionToken = null;
			// i counts array slots, so i / 2 is the number of pairs.
			this.postRequest(1, 0, "/auth/session", SocialSession.formParams, i / 2);
		}
	}

	public final String getUserName()
	{
		return this.userName;
	}

	public final String getUserLocation()
	{
		return this.userLocation;
	}

	public final long getLastSync()
	{
		return this.lastSync;
	}

	public final void markNewsRead()
	{
		this.lastSync = Platform.currentTimeMillis();
	}

	public final void fetchNews()
	{
		if (this.isReady())
		{
			// No form pairs are sent; postRequest adds only the session token.
			this.postRequest(3, 0, "/me/news", SocialSession.formParams, 0);
		}
		else
		{
			this.dispatch(7, null);
		}
	}

	public final void changeName(String name)
	{
		if (this.isReady())
		{
			SocialSession.formParams[0] = "name";
			SocialSession.formParams[1] = name;
			// Stored so the success reply for type 2 can apply it.
			this.pendingName = name;
			this.postRequest(2, 2, "/me/agent", SocialSession.formParams, 1);
		}
		else
		{
			this.dispatch(11, null);
		}
	}

	public final void redeemCode(String code)
	{
		if (this.isReady())
		{
			AsyncTask billing = Platform.getBilling();
			// The redeem reply is delivered through the billing task, so an unavailable billing
			// service fails the request early with code 9.
			if (LocaleTable.instance != null && billing != null && billing.isAvailable())
			{
				SocialSession.formParams[0] = "code";
				SocialSession.formParams[1] = code;
				this.postRequest(4, 0, "/me/redeem", SocialSession.formParams, 1);
			}
			else
			{
				this.dispatch(9, null);
			}
		}
		else
		{
			this.dispatch(9, null);
		}
	}

	/**
	 * Raises the pending score in the mode's slot when value beats the best score recorded there. Of
	 * two unsent scores, the higher one stays.
	 */
	public static void reportScore(int mode, int value)
	{
		// For example, with a best of 100 and 150 still unsent, a new 120 leaves 150 pending and a
		// new 90 is ignored. mode must be 0 to 3.
		if (value > SocialSession.bestScores[mode])
		{
			SocialSession.pendingScores[mode] = Math.max(SocialSession.pendingScores[mode] ^ -1732584194, value) ^ -1732584194;
		}
	}

	public static boolean hasPendingScore(int mode)
	{
		// The slot is unmasked before the comparison; 0 means nothing is pending.
		return (SocialSession.pendingScores[mode] ^ -1732584194) > 0;
	}

	public final boolean uploadScore(int mode)
	{
		boolean result = false;
		int value = SocialSession.pendingScores[mode] ^ -1732584194;
		if (value > 0)
		{
			if (this.isReady())
			{
				SocialSession.formParams[0] = "mode";
				SocialSession.formParams[1] = String.valueOf(mode);
				SocialSession.formParams[2] = "value";
				SocialSession.formParams[3] = String.valueOf(value);
				this.boardMode = mode;
				this.boardValue = value;
				this.postRequest(5, 2, "/me/leaderboard", SocialSession.formParams, 2);
			}
			else
			{
				this.dispatch(3, null);
			}
			// Returns true whenever a score is pending, even if it failed at once with code 3;
			// false means there was nothing to send.
			result = true;
		}
		return result;
	}

	public final void fetchLeaderboard(int mode, int scope, int limit)
	{
		if (this.isReady())
		{
			int i = 0;
			// Mode 0 and limits of 10 or less are left out of the request; scope is always sent.
			if (mode > 0)
			{
				SocialSession.formParams[i++] = "mode";
				SocialSession.formParams[i++] = String.valueOf(mode);
			}
			if (limit > 10)
			{
				SocialSession.formParams[i++] = "limit";
				SocialSession.formParams[i++] = String.valueOf(limit);
			}
			SocialSession.formParams[i++] = "scope";
			SocialSession.formParams[i++] = String.valueOf(scope);
			this.postRequest(6, 0, "/me/leaderboard", SocialSession.formParams, i / 2);
		}
		else
		{
			this.dispatch(5, null);
		}
	}

	/**
	 * Reports code 15 only after the server has confirmed the link, and code 13 otherwise.
	 */
	private void reportFacebookLink()
	{
		if (this.loginStage < 3)
		{
			this.dispatch(13, null);
		}
		else
		{
			this.dispatch(15, null);
		}
	}

	private void linkFacebook()
	{
		if (this.isReady())
		{
			SocialSession.formParams[0] = "facebook";
			SocialSession.formParams[1] = this.facebookId;
			// The same path as changeName, but with the "facebook" key; the reply comes back as
			// request type 7.
			this.postRequest(7, 2, "/me/agent", SocialSession.formParams, 1);
		}
		else
		{
			this.dispatch(13, null);
		}
	}

	private ScoreRow[] parseEntries(ObjectList entries)
	{
		ScoreRow[] result = new ScoreRow[entries.getSize()];
		for (int i = 0; i < result.length; ++i)
		{
			ObjectMap in = (ObjectMap) entries.get(i);
			String fbId = JsonUtils.optString(in, "uid", null);
			String name = JsonUtils.optString(in, "name", null);
			int score = JsonUtils.optInt(in, "score", 0);
			ScoreRow out = new ScoreRow();
			// Marks the row whose uid matches the player's Facebook id. Rank is the row's 0-based
			// position in the reply, not a server value.
			if (Platform.equalsSafe(this.facebookId, fbId))
			{
				out.highlighted = true;
			}
			out.rank = i;
			out.score = score;
			out.name = name;
			result[i] = out;
		}
		return result;
	}

	private void postRequest(int type, int mode, String path, String[] params, int count)
	{
		this.jsonParser.clear();
		for (int i = 0; i < count; ++i)
		{
			String key = params[i * 2 + 0];
			String value = params[i * 2 + 1];
			this.jsonParser.put(key, value);
		}
		// Any non-empty session token is added to every request body, next to the given pairs.
		if (this.sessionToken != null && this.sessionToken.length() > 0)
		{
			this.jsonParser.put("session", this.sessionToken);
		}
		Transfer request = Platform.newTransfer(Signing.sign(mode,
				System.getProperty("brinevio.server", "https://cloud.studio.example") + path, this.jsonParser), new HttpResponse());
		// Stores the request type so onEvent and handleError know how to read the reply.
		request.setStatus(type);
		request.setListener(this);
		request.execute();
	}

	public static String formatTimeAgo(String singular, int elapsedSec)
	{
		// Negative input is clamped, which gives "0m ago".
		elapsedSec = Math.max(elapsedSec, 0);
		int minutes = elapsedSec / 60 % 60;
		int hours = elapsedSec / 3600 % 24;
		int days = elapsedSec / 86400;
		TextBuilder sb = new TextBuilder();
		if (days > 0)
		{
			NumberText.writeInt(sb, days);
			sb.append("d ");
		}
		if (hours > 0)
		{
			NumberText.writeInt(sb, hours);
			sb.append("h ");
		}
		else
		{
			NumberText.writeInt(sb, minutes);
			sb.append("m ");
		}
		sb.append("ago");
		return sb.toString();
	}
}
