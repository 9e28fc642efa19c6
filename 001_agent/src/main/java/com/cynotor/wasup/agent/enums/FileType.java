package com.cynotor.wasup.agent.enums;

public enum FileType {
	TEXT, BINARY, DIRECTORY, CANNOT_OPEN
}
