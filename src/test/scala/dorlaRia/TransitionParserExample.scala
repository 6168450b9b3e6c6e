package dorlaRia

import ap.parser.ApParser2InputAbsy
import java.io.FileReader

/**
  * Example: reads a transition definition from the file named as the argument and prints the
  * input variables, the output variables and the transition formula.
  */
object TransitionParserExample {

  def main(args: Array[String]): Unit = {
    val reader = new FileReader(args(0))
    try {
      val (from, to, formula) = TransitionParser(reader, new ApParser2InputAbsy.Env)
      println("from: " + from.mkString(", "))
      println("to: " + to.mkString(", "))
      println("transition: " + formula)
    } catch {
      case e: TransitionParser.TransitionParserException => println("error: " + e.getMessage)
    } finally {
      reader.close()
    }
  }

}
