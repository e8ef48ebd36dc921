/*
 * Declares the no-argument execute that CodeunitServiceHandler runs at bootstrap.
 */
package dk.p2e.blanket.codeunit;

public abstract class CodeunitService {

  public abstract void execute();

}
