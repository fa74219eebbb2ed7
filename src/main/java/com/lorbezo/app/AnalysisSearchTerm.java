/*
 * Pairs each analysis code with the search terms that match it, and resolves a code back to its
 * constant by exact, case-sensitive comparison.
 */
package com.lorbezo.app;

import com.lorbezo.platform.client.RescaleApiException;

import org.apache.commons.lang.StringUtils;

public enum AnalysisSearchTerm {
  OPENFOAM("openfoam", new String[]{"openfoam"}),
  BLENDER("blender", new String[]{"blender"}),
  AERMOD("aermod", new String[]{"aermod"}),
  CALPUFF("calpuff", new String[]{"calpuff"}),
  CALMET("calmet", new String[]{"calmet"}),
  USERINCLUDED("user_included", new String[]{"custom", "user included", "user_included"});

  private String[] mSearchTerms;
  private String mCode;
  
  private AnalysisSearchTerm(String code, String[] searchTerms) {
    mSearchTerms = searchTerms;
    mCode = code;
  }
  
  public String[] getSearchTerms() {
    return mSearchTerms;
  }
  
  public String getCode() {
    return mCode;
  }
  
  /**
   * Scans every constant in declaration order. A null or unknown code matches none, because each
   * constant has a non-null code, so the call ends in the exception.
   */
  public static AnalysisSearchTerm fromCode(String code) {
    for (AnalysisSearchTerm t : AnalysisSearchTerm.values()) {
      if (StringUtils.equals(code, t.getCode())) {
        return t;
      }
    }
    throw new RescaleApiException("Could not find coretype");
  }
}
