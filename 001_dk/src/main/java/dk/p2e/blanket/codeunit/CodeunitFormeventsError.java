package dk.p2e.blanket.codeunit;

/** Dummy class returned when a class fails to load */
public class CodeunitFormeventsError extends CodeunitFormevents {

  @Override
  public String appendListPageHead() {

    return "Error loading codeunit (check log for stacktrace)";
  }

  @Override
  public String appendItemPageHead() {

    return "Error loading codeunit (check log for stacktrace)";
  }
}
