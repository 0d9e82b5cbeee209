package com.calverel.android.sermons.downloads;

import com.calverel.android.sermons.soap.SermonInfoResponse;

/**
 * One row of the downloads list: either a downloaded sermon or a group header (setHeader). A
 * header keeps its caption in the speaker field: the list appends the group's count to it
 * through setSpeaker and shows it through getHeaderText.
 */
public class DownloadRowInfo {

	private String sermonid;
	private String title;
	private String speaker;
	private String church;
	private String imageFile;
	private String file;
	private String url;
	private String imageURL;
	private int finalFileSize;
	private boolean finished = false;
	private boolean header = false;

	public void setInfoFromSermonInfo(SermonInfoResponse info) {
		sermonid = info.SermonID;
		title = info.Title;
		speaker = info.Speaker;
		church = info.ChurchName;
	}

	public String getSermonid() { return sermonid; }
	public void setSermonid(String sermonid) { this.sermonid = sermonid; }
	public void setSermonid(long sermonid) { this.sermonid = Long.toString(sermonid); }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	// The list shows the title as the sermon's name
	public String getSermonName() { return title; }

	public String getSpeaker() { return speaker; }
	public void setSpeaker(String speaker) { this.speaker = speaker; }

	public String getChurch() { return church; }
	public void setChurch(String church) { this.church = church; }

	public String getImageFile() { return imageFile; }
	public void setImageFile(String imageFile) { this.imageFile = imageFile; }

	public String getFile() { return file; }
	public void setFile(String file) { this.file = file; }

	public void setUrl(String url) { this.url = url; }

	public void setImageURL(String imageURL) { this.imageURL = imageURL; }

	public void setFinalFileSize(int finalFileSize) { this.finalFileSize = finalFileSize; }

	public boolean getFinished() { return finished; }
	public void setFinished(boolean finished) { this.finished = finished; }

	public boolean getHeader() { return header; }
	public void setHeader() { header = true; }

	public String getHeaderText() { return speaker; }
	public void setHeaderText(String headerText) { speaker = headerText; }
}
