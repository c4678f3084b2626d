/*
 * Holds one comment as three strings. The comment list loader fills it from a server result map
 * through DdUtil.autoFeedFieldsBySelfName, then reads it back to fill one item view.
 */
package com.taldario.parkapp.bean;

public class CommentInfo {
	/**
	 * 评论日期
	 */
	public String comment_date;
	/**
	 * 星星级数类型
	 */
	public String comment_star_level_type;
	public String comment_content;

	public String getComment_date() {
		return comment_date;
	}

	public void setComment_date(String comment_date) {
		this.comment_date = comment_date;
	}

	/**
	 * The star level is kept as text. The loader runs it through Integer.parseInt, so a value that
	 * is not a decimal integer makes that comment row be skipped.
	 */
	public String getComment_star_level_type() {
		return comment_star_level_type;
	}

	public void setComment_star_level_type(String comment_star_level_type) {
		this.comment_star_level_type = comment_star_level_type;
	}

	public String getComment_content() {
		return comment_content;
	}

	public void setComment_content(String comment_content) {
		this.comment_content = comment_content;
	}
}
