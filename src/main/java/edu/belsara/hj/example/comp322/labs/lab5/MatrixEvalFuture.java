/*
 * Reads one matrix expression from the file named on the command line, parses it into a tree, and
 * evaluates that tree five times with timing. Lexical turns the input bytes into tokens and keeps
 * one token of lookahead in sy. Syntax consumes those tokens by recursive descent and builds
 * Expression nodes. Calling eval on the root recurses through the tree; each Binary node evaluates
 * its two operands as concurrent futures and then combines them with the sequential helpers such
 * as matrixAdd. Any error prints a message and ends the process with System.exit(1).
 */
package edu.belsara.hj.example.comp322.labs.lab5;

import edu.belsara.hj.Module1;
import edu.belsara.hj.api.HjFuture;
import edu.belsara.hj.api.HjPoint;
import edu.belsara.hj.api.HjSuspendable;
import edu.belsara.hj.api.HjSuspendingCallable;
import edu.belsara.hj.api.SuspendableException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 *     This program evaluates tree-structured matrix expressions.
 *           A parse tree is built from an input expression, which
 *           can be composed of matrix addition, subtraction,
 *           multiplication (*), and negation.
 *
 *           The two operands of a binary operator are evaluated
 *           in parallel using futures.
 *
 */


public class MatrixEvalFuture { 
	/**
  	 * This class contains the matrix elements.
  	 */
  	    public static class Matrix {
  	    	  /**
  	    	   * Java zero-fills the new int array, and Ident.eval relies on that when it sets only
  	    	   * the diagonal of an identity matrix.
  	    	   */
  	    	  public Matrix(int r, int c) {
  	              rows = r;
  	              cols = c;
  	              data = new int[r][c];
  	    	  }
  	    	  public final int rows, cols; 
  	    	  public final int[][] data;
  	    }
  	    
	/**
  	 *       sequential matrix operations
  	 */
  	    public static Matrix matrixAdd(Matrix a, Matrix b) {
  	    	final int rows = a.rows, cols = a.cols;
  	    	// This conformance check always runs, and mismatched sizes end the program with a
  	    	// clear message.
  	    	if (b.rows!=rows || b.cols!=cols) Expression.error("a and b are not conformable for operation +");
  	    	Matrix c = new Matrix(rows, cols);
			// The region bounds are inclusive, so 0..rows-1 by 0..cols-1 visits each cell exactly
			// once, in sequential order.
			for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
				int i = point.get(0);
				int j = point.get(1);
				// int addition wraps silently on overflow, which is likely here because Ident
				// fills its cells with values from the full int range.
				c.data[i][j] = a.data[i][j] + b.data[i][j];
			}
  	    	return c;
  	    }
  	    
  	    /**
  	     * Works like matrixAdd, with the same conformance rule, but subtracts b from a cell by
  	     * cell.
  	     */
  	    public static Matrix matrixMinus(Matrix a, Matrix b) {
  	    	final int rows = a.rows, cols = a.cols;
  	    	if (b.rows!=rows || b.cols!=cols) Expression.error("a and b are not conformable for operation -");
  	    	Matrix c = new Matrix(rows, cols);
			for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
				int i = point.get(0);
				int j = point.get(1);
				c.data[i][j] = a.data[i][j] - b.data[i][j];
			}
  	    	return c;
  	    }
  	    
  	    public static Matrix matrixMultiply(Matrix a, Matrix b) {
  	    	final int arows = a.rows, acols = a.cols, brows = b.rows, bcols = b.cols;
  	    	final int rows = arows, cols = bcols;
  	    	// The result is a.rows x b.cols. For example, 10x5 times 5x3 gives 10x3, and each
  	    	// entry sums 5 products. As with add and minus, a mismatch here always ends the
  	    	// program.
  	    	if (acols != brows) Expression.error("Invalid dimensions for matrix multiply");
  	    	Matrix c = new Matrix(rows, cols);
			for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
				int i = point.get(0);
				int j = point.get(1);
				// c.data[i][j] = Dot product of row "i" of "a"  & col "j" of "b"
				c.data[i][j] = 0;
				// k runs over the shared dimension, so a.cols must equal b.rows, which the check
				// above enforces.
				for (HjPoint pointk : Module1.newRectangularRegion1D(0, acols - 1).toSeqIterable()) {
					int k = pointk.get(0);
					c.data[i][j] += a.data[i][k] * b.data[k][j];
				}
			}
  	    	return c;
  	    }
  	    
  	    /**
  	     * Serves as unary plus: it returns a fresh copy rather than a itself, so the result never
  	     * shares its data array with the operand.
  	     */
  	    public static Matrix matrixId(Matrix a) {
  	    	final int rows = a.rows, cols = a.cols;
  	    	Matrix c = new Matrix(rows, cols);
			for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
				int i = point.get(0);
				int j = point.get(1);
				c.data[i][j] = a.data[i][j];
			}
			return c;
  	    }
  	    
  	    public static Matrix matrixNeg(Matrix a) {
  	    	final int rows = a.rows, cols = a.cols;
  	    	Matrix c = new Matrix(rows, cols);
			for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
				int i = point.get(0);
				int j = point.get(1);
				c.data[i][j] = -a.data[i][j];
			}
  	    	return c;
  	    }
  	    
  	    /**
  	     * Prints one bracketed line per row with entries separated by spaces. The timed runs in
  	     * main print only result[0].data[0][0] and do not call this.
  	     */
  	    public static void printMatrix(Matrix a) {
  	    	final int rows = a.rows, cols = a.cols;
			System.out.println("[");
  	    	for (HjPoint pointi : Module1.newRectangularRegion1D(0, rows - 1).toSeqIterable()) {
  	    		int i = pointi.get(0);
  	    		System.out.print(" [ ");
  	    	    	for (HjPoint pointj : Module1.newRectangularRegion1D(0, cols - 1).toSeqIterable()) {
  	    	    		int j = pointj.get(0);
  	    	    		System.out.print(a.data[i][j] + " ");
  	    	    	}
				System.out.println("]");
			}
			System.out.println("]");
  	    }

	
	/*
  	 * This inner class builds the parse tree and data structures for
  	 * statement evaluation.
  	 */
  	    static abstract class Expression {
  	    	  /**
  	    	   * The private constructor means only the nested node classes Ident, IntCon, Unary
  	    	   * and Binary can extend Expression.
  	    	   */
  	    	  private Expression() {}

  	    	  abstract public Matrix eval() throws SuspendableException ;
  	    	  abstract public void appendSB(StringBuffer sb);
		  /**
		   * Builds a fully parenthesised form by letting each node append itself and its children
		   * to one shared buffer. For example, -m3 * m2x3s7 prints as ((- m3) * m2x3s7).
		   */
		  public String toString() {
		      StringBuffer sb = new StringBuffer();
		      appendSB(sb);
		      return sb.toString();
		  }

  	    	  /**
  	    	   * This never returns, so callers that follow it with return null or break only
  	    	   * satisfy the compiler.
  	    	   */
  	    	  public static void error(String msg) {
  	    	      System.out.println("\nError: " + msg);
  	    	      System.exit(1);
  	    	  }
  	    	  
  	    	  public static class Ident extends Expression {
  	    	      public final String id;
  	    	      public int rows, cols, seed;
  	    	      
  	    	      /**
  	    	       * The dimensions are parsed as soon as the node is built, so a malformed name
  	    	       * stops the program during parsing, before any evaluation.
  	    	       */
  	    	      public Ident(String id) {
  	    	          this.id = id;
  	    	          extractDims(id);
  	    	      }
  	    	      
  	    	      //take the id and extract row/col/seed
  	    	      public void extractDims(final String id) {
 	    	          // The name must start with 'm'. Only the first 'x' and the first 's' are
 	    	          // searched for, and Integer.parseInt throws NumberFormatException on text it
 	    	          // cannot read, which this method does not catch.
 	    	          final int indexOfM = id.indexOf('m');
 	    	          if (indexOfM != 0) error("indexOfM != 0");
  	    	          final int indexOfX = id.indexOf('x');
  	    	          if (indexOfX == -1) { // Square matrix     e.g., m11   2 important things to note here: it's an identity matrix and the rows = id[after 'm']
  	    	              rows = Integer.parseInt(id.substring(indexOfM + 1));
  	    	              if (rows <= 0) error("rows <= 0");
  	    	              cols = -1;
  	    	              seed = -1;
  	    	          } else { // Normal matrix expression      e.g., m10x5s123
  	    	              // Example: "m10x5s123" gives indexOfX = 3 and indexOfS = 5, so rows =
  	    	              // 10, cols = 5 and seed = 123. A name with no 's' makes indexOfS -1, and
  	    	              // the check below then fails.
  	    	              final int indexOfS = id.indexOf('s');
  	    	              if (indexOfX >= indexOfS) error("indexOfX >= indexOfS");
  	    	              rows = Integer.parseInt(id.substring(indexOfM + 1, indexOfX));
  	    	              if (rows <= 0) error("rows <= 0");
  	    	              cols = Integer.parseInt(id.substring(indexOfX + 1, indexOfS));
  	    	              if (cols <= 0) error("cols <= 0");
  	    	              seed = Integer.parseInt(id.substring(indexOfS + 1));
  	    	          }
  	    	      }
  	    	      
  	    	      @Override
  	    	      public void appendSB(StringBuffer sb) { sb.append(id); }
  	    	      
  	    	      // cols == -1 marks an identity matrix of size rows x rows
  	    	      public Matrix eval() throws SuspendableException {
  	    	         Matrix matrix;
  	    	         if (cols == -1) { // we have a square matrix
  	    	             matrix = new Matrix(rows, rows);
  	    	             for (HjPoint point : Module1.newRectangularRegion1D(0, rows - 1).toSeqIterable()) {
  	    	                 int i = point.get(0);
  	    	                 matrix.data[i][i] = 1;//just a diagonal  
  	    	             }
  	    	         } else { // Creates an actual matrix
  	    	             // A fixed seed makes the same name produce the same values on every
  	    	             // evaluation, so the five timed runs in main all compute identical
  	    	             // results.
  	    	             Random r = new Random(seed);
  	    	             matrix = new Matrix(rows, cols);
  	    	             for (HjPoint point : Module1.newRectangularRegion2D(0, rows - 1, 0, cols - 1).toSeqIterable()) {
  	    	                 int i = point.get(0);
  	    	                 int j = point.get(1);
  	    	                 matrix.data[i][j] = r.nextInt();
  	    	             }
  	    	        }
  	    	        return matrix;
  	    	     }
  	    	  }
  	    	  
  	    	  /**
  	    	   * Integer literals are accepted by the parser but rejected when evaluated, so any
  	    	   * expression containing a numeral ends the program at its first eval.
  	    	   */
  	    	  public static class IntCon extends Expression {
  	    	  	  public final int n;
  	    	  	  public IntCon(int n) { this.n = n; }
  	    	  	  public void appendSB(StringBuffer sb) { sb.append(String.valueOf(n)); }
  	    	  	  public Matrix eval() throws SuspendableException {
  	    	  	      error("Unhandled Integer scalar");
  	    	  	      return null; // scalars are currently not allowed
  	    	  	  }
  	    	  }
  	    	  
  	    	  public static class Unary extends Expression {
  	    	  	  public final Expression e;
  	    	  	  public final int opr;
  	    	  	  public Unary(int op, Expression e) { this.e = e; this.opr = op; }
  	    	  	  public void appendSB(StringBuffer sb) {
  	    	  	  	sb.append("("+Lexical.Symbol[opr]+" ");
  	    	  	    	e.appendSB(sb);
  	    	  	    	sb.append(")"); 
  	    	  	  }
  	    	  	  public Matrix eval() throws SuspendableException {
  	    	  	      // The operand is evaluated first; a plus case only takes effect if the
  	    	  	      // parser builds a Unary with that symbol.
  	    	  	      Matrix m = e.eval();
  	    	  	      Matrix result = null;
  	    	  	      switch (opr) {
  	    	  	      	case Lexical.plus:  result = matrixId(m);  break;
  	    	  	        case Lexical.minus: result = matrixNeg(m); break;
  	    	  	        default:
  	    	  	            error("Unhandled Unary operator");
  	    	  	      }
  	    	  	      return result;
  	    	  	    }
  	    	  }  	    	  

  	    	  public static class Binary extends Expression {
  	    	      public final int opr;
  	    	      public final Expression lft,rgt;
  	    	      public Binary(int op, Expression l, Expression r) { opr = op; lft = l; rgt = r; }
  	    	      public void appendSB(StringBuffer sb) {
  	    	      	  sb.append("(");
  	    	          lft.appendSB(sb);
  	    	          sb.append(" "+Lexical.Symbol[opr]+" ");
  	    	          rgt.appendSB(sb);
  	    	          sb.append(")");
  	    	      }

              // both operands are evaluated in parallel; get() blocks until each is done
              public Matrix eval() throws SuspendableException {
            	  // Both futures are created before either get is called, so the two subtrees run
            	  // concurrently and the operator waits for both results. Nested Binary nodes
            	  // spawn their own futures in the same way.
            	  HjFuture<Matrix> lft_eval, rgt_eval;
                    Matrix result = null;
                      lft_eval = Module1.future(new HjSuspendingCallable<Matrix>() {
                          @Override
                          public Matrix call() throws SuspendableException {
                              return lft.eval();
                          }
                      });
                      rgt_eval = Module1.future(new HjSuspendingCallable<Matrix>() {
                          @Override
                          public Matrix call() throws SuspendableException {
                              return rgt.eval();
                          }
                      });
                      // Only plus, minus and times have cases; any other operator code, including
                      // over, reaches the error.
                      switch (opr) {
                          case Lexical.plus:
                      		result= matrixAdd(lft_eval.get(), rgt_eval.get());
                              break;
                          case Lexical.minus:
                              result= matrixMinus(lft_eval.get(),rgt_eval.get());
                              break;
                          case Lexical.times:
                        	  result= matrixMultiply(lft_eval.get(),rgt_eval.get());
                              break;
                          default:
                              error("Unhandled binary operator");
                      }
                      return result;
			  }
  	    }	   
  	    }
  	    
  	    /**
  	     * Grammar, lowest priority first: level 1 is + and -, level 2 is * and /, and level 3 is
  	     * unary minus or an operand (word, numeral or parenthesised expression).
  	     */
  	    static class Syntax {  // implements wrapper for Syntax classes
  	    	  private final Lexical lex;
  	    	  public Syntax(Lexical lex) { this.lex = lex; init(); }
  	    	  
  	    	  /**
  	    	   * Requiring eofSy after the top-level expression rejects trailing tokens, such as a
  	    	   * stray ')'.
  	    	   */
  	    	  public Expression exp() {
  	    	      Expression e = exp(1);
  	    	      check(Lexical.eofSy);
  	    	      return e;
  	    	  }
  	    	  
  	    	  /**
  	    	   * The for loop makes operators left-associative: "a - b - c" builds Binary(-,
  	    	   * Binary(-, a, b), c). The oprPriority lookup only happens after member has
  	    	   * confirmed sy is a binary operator, so the index is always 4 to 7.
  	    	   */
  	    	  private Expression exp(int priority) {
  	    	      Expression e = null;
  	    	      if (priority < 3) {
  	    	          for (e = exp(priority + 1); member(lex.sy(), binOprs) && oprPriority[lex.sy()] == priority; ) {
  	    	              int sy = lex.sy();  lex.insymbol();
  	    	              e = new Expression.Binary(sy, e, exp(priority + 1));
  	    	          }
  	    	      } else if (member(lex.sy(), unOprs)) {
  	    	          int sy = lex.sy(); lex.insymbol();
  	    	          e = new Expression.Unary(sy, exp(priority));
  	    	      } else {
  	    	          switch (lex.sy()) {
  	    	              case Lexical.word:
  	    	                  e = new Expression.Ident(lex.theWord);
  	    	                  lex.insymbol();
  	    	                  break;
  	    	              case Lexical.numeral:
  	    	                  e = new Expression.IntCon(lex.theInt);
  	    	                  lex.insymbol();
  	    	                  break;
  	    	              // The parenthesised content restarts at level 1, and check then consumes
  	    	              // the closing ')'.
  	    	              case Lexical.open:
  	    	                  lex.insymbol();
  	    	                  e = exp(1);
  	    	                  check(Lexical.close);
  	    	                  break;
  	    	              default:
  	    	                  error("bad operand");
  	    	          }
  	    	      }
  	    	      return e;
  	    	  }

  	    	  // operator priority table
  	    	  int[] oprPriority = new int[8];  void init() {
  	    		    for (int i = 0; i < oprPriority.length; i++) oprPriority[i] = 0;
  	    		    oprPriority[Lexical.plus] = 1;
  	    		    oprPriority[Lexical.minus] = 1;
  	    		    oprPriority[Lexical.times] = 2;
  	    		    oprPriority[Lexical.over] = 2;
  	    	  }
  	    	  // sets for operators, sub expressions
  	    	  private final long unOprs = (1L << Lexical.minus);    // -
  	    	  private final long binOprs = (1L << Lexical.plus | 1L << Lexical.minus
  	    			                           | 1L << Lexical.times | 1L << Lexical.over);   // +,-,*,/
  	    	  private final long startsExp = (1L << Lexical.word | 1L << Lexical.numeral | 1L << Lexical.open
  	    			                           | 1L << Lexical.minus);
  	    	  
  	    	  boolean member (int n, long s) {
  	    	      // returns true if bit n is set in s.
  	    	      // relies on [sic] 0<=n<=63 without checking.
  	    	      return ((1L << n) & s) != 0;
  	    	  }
  	    	  
  	    	  /**
  	    	   * Consumes the expected token and advances the lookahead; on a mismatch it reports
  	    	   * the expected symbol and the program ends.
  	    	   */
  	    	  private void check(int sym) {
  	    	      if (lex.sy() == sym) {
  	    	      	lex.insymbol();
  	    	      } else {
  	    	      	error(Lexical.Symbol[sym] + " Expected");
  	    	      }
  	    	  }
  	    	  
  	    	  // error handling
  	    	  void error(String msg) { lex.error("Syntax: "+msg); }
  	    }
  	    
  	    /**
  	     * Token codes double as indexes into Symbol and as bit positions in Syntax's masks, so all
  	     * of them must stay between 0 and 63.
  	     */
  	    static class Lexical {  // implements wrapper for Lexical class
  	    		   public static final int word = 0, numeral = 1, open=2, close=3,
  	    		                      plus=4, minus=5, times=6, over=7, eofSy=8;
  	    		                  
  	    		   public static final String[] Symbol = { 
  	    		                    "<word>", "<numeral>", "(", ")", "+", "-", "*", "/", "<eof>" };
  	    		    
  	    		   /**
  	    		    * ch always holds the next unread character, so each token ends with the
  	    		    * character that follows it already loaded.
  	    		    */
  	    		   InputStream inp;
  	    		   int sy = -1;
                   char ch = ' ';
                   byte[] buffer = new byte[1];
                   boolean eof = false;
                   
                   String theWord = "<?>"; // most recent word
  	    	       int theInt = 666;       // most recent integer
  	    	       
  	    	       /**
  	    	        * Reading the first token here means sy is valid before Syntax asks for it.
  	    	        */
  	    	       public Lexical(InputStream inp) { this.inp = inp; insymbol(); }
  	    	       
  	    	       public void insymbol() {
  	    	       // Once eofSy has been reached, further calls leave it unchanged, so the parser
  	    	       // can call insymbol at the end as often as it needs to.
  	    	       if (sy == eofSy) return; 
  	    	       for (; ch == ' '; getch());
  	    	       if (eof) sy = eofSy;
  	    	       else if (Character.isLetter(ch)) { // ident: letter (letter|digit)*
  	    	           StringBuffer w = new StringBuffer();
  	    	           // Letters and digits are read as one word, which is why a name like
  	    	           // m10x5s123 reaches Ident as a single token.
  	    	           while (Character.isLetterOrDigit(ch)){w.append(ch); getch();}
  	    	           theWord = w.toString(); sy = word;
  	    	       } else if (Character.isDigit(ch)) { // number: digit+
  	    	           int n = 0;
  	    	           // Example: the digits "42" give 0*10+4 = 4, then 4*10+2 = 42.
  	    	           while (Character.isDigit(ch)) { n = n*10 + (ch - '0'); getch(); }
  	    	           theInt = n; sy = numeral;
  	    	       } else {
  	    	           char ch2 = ch;
  	    	           getch();
  	    	           switch (ch2) {
  	    	               case '(': sy = open; break;
  	    	               case ')': sy = close; break;
  	    	               case '+': sy = plus; break;
  	    	               case '-': sy = minus; break;
  	    	               case '*': sy = times; break;
  	    	               // No case produces over, so a '/' in the input is reported as a bad
  	    	               // symbol here.
  	    	               default:
  	    	                   error("bad symbol");
						}
  	    	       }
  	    	       }
  	    	       
  	    	       void getch() {
  	    	           // ch is set to '.' before each read, so after end of input ch is '.' rather
  	    	           // than a space, and the skip-spaces loop in insymbol stops.
  	    	           ch = '.';
  	    	           if (sy == eofSy) return;
  	    	           try {
  	    	               int n = 0;    // checks if EOF
  	    	               // A stream that reports zero bytes available is treated as end of
  	    	               // input, as is a failed read. Exceptions leave ch as '.'.
  	    	               if (inp.available() > 0) n = inp.read(buffer);
  	    	               if (n <= 0) eof = true;
  	    	               else ch = (char)buffer[0];
  	    	           } catch(Exception e) { }
  	    	           // Newlines and tabs count as spaces, so an expression may span several
  	    	           // lines.
  	    	           if (ch == '\n' || ch =='\t') ch = ' ';
  	    	       }
  	    	       
  	    	       /**
  	    	        * Prints the scanner state for diagnosis, echoes whatever input remains, and
  	    	        * exits with status 1; it never returns.
  	    	        */
  	    	       public void error(String msg) {
  	    	           System.out.println("\nError: " + msg + " sy=" + sy + " ch=" + ch +
  	    	                " theWord=" + theWord + " theInt=" + theInt);
  	    	           skipRest();
  	    	           System.exit(1);
  	    	       }
  	    	       
  	    	       void skipRest() {
  	    	           if (!eof) System.out.print("skipping to end of input...");
  	    	           int n = 0;
  	    	           while (!eof) {
  	    	               // Starts a new output line before the first character and then after
  	    	               // every 80 characters echoed.
  	    	               if (n++ % 80 == 0) System.out.println();
  	    	                   System.out.print(ch);
  	    	                   getch();
  	    	              }
  	    	              System.out.println();
  	    	          }
  	    	          
  	    	          public int sy() { return sy; } 
  	    		}
	

  	    /**
  	     * The whole program runs inside launchHabaneroApp, so futures created by eval have a
  	     * runtime to run in.
  	     */
  	    public static void main(final String[] argv) {
  	    	Module1.launchHabaneroApp(new HjSuspendable() {
  	    	    @Override
  	    	    public void run() throws SuspendableException {
  	    	// Wrong argument count prints usage and returns without reading any input.
  	    	if (argv.length != 1) {
  	    		System.out.println("usage: java MatrixEvalFuture input_file_name");
  	    		return;
			}
			
			FileInputStream in = null;
			Expression e = null;
  	    	try {
  	    			in = new FileInputStream(argv[0]);
  	    		    Syntax syn = new Syntax(new Lexical(in));
  	    		    // Parsing happens once; the same tree is then evaluated in each of the five
  	    		    // timed runs.
  	    		    e = syn.exp();
  	    	    } catch(IOException io) {io.printStackTrace(); return;}   

  	    	System.out.print("Input expression:"); System.out.println(e.toString());
			
			/**
  	    	 *    timed evaluation runs
  	    	 */
  	    	Matrix result[] = null;
  	    	long start = 0;
  	    	for (int iter = 0; iter < 5; iter++) {
				start = System.nanoTime();
				result = new Matrix[1];
				// The anonymous class can only capture final locals, so the tree and a one-element
				// array are passed in, and eval writes its result into the array.
				final Expression exp = e; final Matrix[] resultArray = result;
				// finish waits for every task started inside it, including nested futures, so the
				// result is complete before the end time is taken.
				Module1.finish(new HjSuspendable() {
					@Override
					public void run() throws SuspendableException {
						resultArray[0] = exp.eval();  // Future version of evaluating an expression tree
					}
				});
				long end = System.nanoTime();

				System.out.println("Run " + iter);
				// This reads cell [0][0] of the result, which exists because every matrix built
				// here has at least one row and one column.
				System.out.println("result[0][0] = " + result[0].data[0][0]);
				// Nanoseconds are converted to whole milliseconds by integer division, which
				// truncates: 2,499,999 ns prints as 2.
				System.out.println("Time taken for expression evaluation = " + ((end - start) / 1000000) +
						" milliseconds");
			}
  	    	    }
  	    	});
  	    }
}
