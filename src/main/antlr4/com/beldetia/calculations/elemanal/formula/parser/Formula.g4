/*
 * Chemical formula such as "C2H5OH" or "Ca(OH)2": a sequence of groups, each an element symbol or a
 * parenthesised list of groups, with an optional multiplicity. FormulaTreeBuilder turns the parse
 * tree into a FormulaTree.
 */
grammar Formula;

root : group* EOF ;

group : (atom | '(' group+ ')') Number? ;

atom : Element ;

Element : [A-Z] [a-z]* ;

Number : [0-9]+ ;

WS : [ \t\r\n]+ -> skip ;
