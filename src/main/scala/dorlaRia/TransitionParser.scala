package dorlaRia

import scala.util.parsing.combinator._
import ap.parser.{IFormula, Environment, ApParser2InputAbsy}
import ap.terfor.ConstantTerm

import java.io.{StringReader, Reader}

/**
  * Basic parser to read in transition formulas.
  *
  * Variables are specified in variable lists by having their names in brackets, each followed by
  * a semicolon. A transition might look like this:
  *
  * {{{\from {a;b;} \to {c;d;}
  * \transition {c = a + b & d = b}}}}
  *
  * The environment of the transition is determined by the Environment object that is passed to
  * the parser function, so all symbols that should be recognized within the transition have to
  * be added before.
  *
  * A TransitionParserException is thrown if the transition is not correct.
  */
object TransitionParser extends RegexParsers {

  /**
    * Exception that will be thrown if there are errors in the input.
    *
    * @param msg error message
    */
  class TransitionParserException(msg: String) extends Exception(msg)

  /**
   * A letter first, then letters, digits, underscores or apostrophes, e.g. x' or a_1.
   */
  private val ident: Parser[String] = """[a-zA-Z]([a-zA-Z]|[0-9]|_|')*""".r

  /**
   * Can match the empty string, so correctlyNestedString always succeeds; unbalanced braces fail
   * only at the closing "}" of transition.
   */
  private val bracelessString: Parser[String] = """[^{}]*""".r

  /**
    * Parses a transition definition with a start and target variable list and a transition formula.
    *
    * @return a tuple of type (List[String], List[String], String) representing the input variable
    *         list, the output variable list and the transition formula
    */
  private def transitionDef: Parser[(List[String], List[String], String)] =
    (fromList ~ toList ~ transition) ^^ { case a ~ b ~ c => (a, b, c) }

  /**
    * Parses the transition formula. It consists of the keyword <code>\transition</code> followed
    * by a correctly nested string in braces.
    *
    * @return parsed formula
    */
  private def transition: Parser[String] = ("""\transition""" ~ "{") ~> correctlyNestedString <~ "}"

  /**
    * Parses a correctly nested braced statement.
    *
    * Below there is an example of a correctly nested statement where the braces represent the top
    * level of nesting.
    * {{{{}{{}{{}{}}}}{}{{}{}}}
    * }}}
    *
    * @return correctly nested string
    */
  private def correctlyNestedString: Parser[String] = (bracelessString ~
    ("{" ~ correctlyNestedString ~ "}" ~ correctlyNestedString ^^ {
      // The literal brace parsers yield only the brace, so the braces are put back to keep inner
      // nesting in the formula text, e.g. "a{b}c" stays "a{b}c".
      case "{" ~ a ~ "}" ~ b => "{" + a + "}" + b
    } | success(""))) ^^ { case a ~ b => a + b}

  /**
    * Parses an output variable list.
    *
    * @return list of elements from output variable list
    */
  private def toList: Parser[List[String]] = """\to""" ~> varList

  /**
    * Parses an input variable list.
    *
    * @return list of elements from input variable list
    */
  private def fromList: Parser[List[String]] = """\from""" ~> varList

  /**
    * Parses a variable list.
    *
    * @return list of elements from variable list
    */
  private def varList: Parser[List[String]] =
    "{" ~> (rep1sep(ident, ";") <~ ";" | success(Nil)) <~ "}"

  /**
    * Takes an input reader and parses a transition definition that it might contain. All symbols
    * that should occur in a transition formula have to be added to the environment beforehand. The
    * result is a tuple of type (List[ConstantTerm], List[ConstantTerm], IFormula) representing the
    * input variables, the output variables and the transition relation on success or a
    * TransitionParserException if the transition definition is wrong.
    *
    * @param reader input reader
    * @param env    environment
    * @return parsed transition definition
    */
  def apply(reader: Reader, env: ApParser2InputAbsy.Env): (List[ConstantTerm], List[ConstantTerm], IFormula) = {
    // parse does not demand end of input, so any text after the closing brace of the transition is
    // ignored.
    parse(transitionDef, reader) match {
      case Success((from, to, transition), _) =>
        // Checked before any constant is added, so a rejected transition leaves the environment
        // unchanged.
        if (from.size != to.size)
          throw new TransitionParserException("Different numbers of input and output variables")
        val fromConsts = from.map(name => new ConstantTerm(name))
        val toConsts = to.map(name => new ConstantTerm(name))
        (fromConsts ++ toConsts).foreach(c => env.addConstant(c, Environment.Existential, ()))

        // Runs only after all from and to constants are in env, so the formula can refer to them
        // by name.
        ApParser2InputAbsy.parseExpression(new StringReader(transition), env) match {
          case f: IFormula => (fromConsts, toConsts, f)
          case _ => throw new TransitionParserException("Transition relation has to be a formula")
        }

      // Covers both Failure and Error results of the combinator parser.
      case f: NoSuccess => throw new TransitionParserException(f.msg)
    }
  }

}
