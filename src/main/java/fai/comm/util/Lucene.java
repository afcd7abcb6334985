/*
 * Declares an empty public class named Lucene with no members.
 */
package fai.comm.util;

public class Lucene {

}
