package dk.p2e.blanket.codeunit;

/**
 * Declares its own displaySimpleMenu, which hides the inherited field; setContentIsRaw() still
 * sets the inherited one.
 */
public abstract class CodeunitPagecontentPublic extends CodeunitPagecontent {

  /**
   * For non-administrated codeunits set default style.
   */
  public boolean displaySimpleMenu = false;
}
