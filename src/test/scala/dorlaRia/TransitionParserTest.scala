/*
 * Tests TransitionParser on short inline texts read through a StringReader, checking the parsed
 * input and output constants, the formula, and what parsing leaves in the Env, for both accepted
 * and rejected inputs.
 */
package dorlaRia

import ap.parser.{ApParser2InputAbsy, IExpression, IFunction, ITrigger, SymbolCollector}
import dorlaRia.TransitionParser.TransitionParserException
import org.junit.Assert._
import org.junit.Test

import java.io.StringReader

class TransitionParserTest {

  /**
   * Each call without an env gets a fresh Env, so tests that inspect the Env afterwards pass their
   * own.
   */
  private def parse(text: String, env: ApParser2InputAbsy.Env = new ApParser2InputAbsy.Env) =
    TransitionParser(new StringReader(text), env)

  private def assertRejected(text: String, env: ApParser2InputAbsy.Env = new ApParser2InputAbsy.Env): Unit =
    assertThrows(classOf[TransitionParserException], () => parse(text, env))

  @Test def parsesTransition(): Unit = {
    val env = new ApParser2InputAbsy.Env
    val (from, to, formula) = parse("""\from {a;b;} \to {c;d;} \transition {c = a + b & d = b}""", env)
    assertEquals(List("a", "b"), from.map(_.name))
    assertEquals(List("c", "d"), to.map(_.name))
    // The formula must mention exactly the declared constants, no more and no fewer.
    assertEquals((from ++ to).toSet, SymbolCollector.constants(formula))
    assertEquals((from ++ to).toSet, env.existentialConstants)
  }

  @Test def parsesDeclaredSymbolsAndNestedBraces(): Unit = {
    val env = new ApParser2InputAbsy.Env
    // f is declared beforehand so that f(k) resolves; its trigger {f(k)} puts braces inside the
    // transition's braces.
    env.addFunction(new IFunction("f", 1, false, false), ())
    val (_, _, formula) = parse("""\from {a;} \to {b;} \transition {b = a & \forall int k; {f(k)} f(k) > a}""", env)
    // Walks the whole expression tree depth-first, the root included.
    def parts(e: IExpression): Iterator[IExpression] = Iterator(e) ++ e.subExpressions.iterator.flatMap(parts)
    assertTrue(parts(formula).exists(_.isInstanceOf[ITrigger]))
  }

  @Test def parsesEmptyLists(): Unit = {
    val (from, to, _) = parse("""\from {} \to {} \transition {true}""")
    assertEquals((Nil, Nil), (from, to))
  }

  @Test def rejectsBadTransitions(): Unit = {
    val env = new ApParser2InputAbsy.Env
    assertRejected("""\from {a;b;} \to {c;} \transition {c = a}""", env)
    // A rejected parse must leave no constants behind in the caller's Env.
    assertTrue(env.existentialConstants.isEmpty)
    // The declaration of a lacks its terminating semicolon.
    assertRejected("""\from {a} \to {c;} \transition {c = a}""")
    // The body c + a is a term, not a formula.
    assertRejected("""\from {a;} \to {c;} \transition {c + a}""")
  }

}
