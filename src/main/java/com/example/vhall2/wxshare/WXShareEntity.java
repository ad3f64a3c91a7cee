package com.example.vhall2.wxshare;

/**
 * What ShareUtil shares: a web page link with its title, description and picture; scene 0 sends
 * it to a friend, any other value to the timeline. ShareUtil keeps the instance, so it stays
 * mutable.
 */
public class WXShareEntity {
	private String title;
	private String desc;
	private String imgUrl;
	private String link;
	private int scene;

	public WXShareEntity(String title, String desc, String imgUrl, String link, int scene) {
		this.title = title;
		this.desc = desc;
		setImgUrl(imgUrl);
		this.link = link;
		this.scene = scene;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl == null ? "" : imgUrl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getScene() {
		return scene;
	}

	public void setScene(int scene) {
		this.scene = scene;
	}
}
