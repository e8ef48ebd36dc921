package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;

public class CombineCodeunitFormevents extends CodeunitFormevents {

    String codeunitA = "";
    String codeunitB = "";

    CodeunitFormevents codeA;
    CodeunitFormevents codeB;
}
