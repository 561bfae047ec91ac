// Stand-in for the licence manager client library's constants interface (not available).
// The project's vendor class implements it but uses none of its constants, so it is empty.
package com.macrovision.flexlm;

public interface FlexlmConstants {
}
