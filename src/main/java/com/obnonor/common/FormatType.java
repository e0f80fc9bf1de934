package com.obnonor.common;

public class FormatType {
	public enum Video_Format {
		MPEG4, JPEG, H264, H265
	}

	public enum Audio_Format {
		G711, G726, AAC, UNKNOW
	}
}
