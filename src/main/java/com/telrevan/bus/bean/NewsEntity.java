/*
 * Plain holder for a news item: an int id, a head image string and a read flag, with getters and
 * setters that store and return values unchanged.
 */
package com.telrevan.bus.bean;

public class NewsEntity {

	private int   newsId;
	private String headImg;
	private boolean hasRead;

	public String getHeadImg() {
		return headImg;
	}

	public int getNewsId() {
		return newsId;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}
}
