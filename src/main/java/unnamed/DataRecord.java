/*
 * Mutable value holder for one posted message and its author: the message's id, creation time and
 * text, plus the author's numeric id, name, screen name and profile image URL, each set and read
 * through plain accessors.
 */
package unnamed;

public class DataRecord
{
	private int id;
	/**
	 * Creation time is kept as text exactly as set; nothing here parses or checks it.
	 */
	private String createdAt;
	private String text;
	private int userId;
	private String userName;
	private String screenName;
	private String profileImageUrl;
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getProfileImageUrl() {
		return profileImageUrl;
	}
	
	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}
}
