// Stand-in for the styled-dialog library's header styles (not on Maven Central).
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
	HEADER_WITH_ICON
}
