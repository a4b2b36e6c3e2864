package com.quatetix.zhjy.android.v2.activity.util;

import java.io.File;

/**
 * A file to upload as one part of a multipart form (HttpRequestUtil.uploadFileHttp).
 */
public class FormFile {
	/** 上传时的文件名 */
	private String fileName;
	/** 要上传的文件 */
	private File file;
	/** 表单中的参数名 */
	private String parameterName;
	/** 内容类型 */
	private String contentType;

	public FormFile(String fileName, File file, String parameterName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public File getFile() {
		return file;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}
}
