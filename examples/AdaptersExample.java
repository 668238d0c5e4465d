/*
 * Example: calls Adapters the way a database server does, on the server's default connection.
 * It takes one WKT geometry, converts it to a STRUCT and back to WKT, to WKB and back, and
 * validates it and the same text cut short by one character.
 */
import java.util.HexFormat;

import oracle.spatial.util.Adapters;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class AdaptersExample
{
   public static void main(String[] args) throws Exception
   {
      // args[0] must hold one WKT geometry; run with no argument, this line throws. The
      // one-argument overloads use the server's default connection.
      STRUCT geometry = Adapters.wktToSTRUCT(args[0]);
      CLOB wkt = Adapters.structToWkt(geometry);
      System.out.println("WKT:          " + wkt.getSubString(1, (int) wkt.length()));

      BLOB wkb = Adapters.structToWkb(geometry);
      System.out.println("WKB:          " + HexFormat.of().formatHex(wkb.getBytes(1, (int) wkb.length())));
      CLOB fromWkb = Adapters.structToWkt(Adapters.wkbToSTRUCT(wkb));
      System.out.println("WKB to WKT:   " + fromWkb.getSubString(1, (int) fromWkb.length()));

      // Dropping the last character, usually the closing parenthesis, gives text that validateWkt
      // answers FALSE for. An empty argument makes substring throw.
      String cut = args[0].substring(0, args[0].length() - 1);
      System.out.println("validateWkt:  " + Adapters.validateWkt(args[0]));
      System.out.println("validateWkt of \"" + cut + "\": " + Adapters.validateWkt(cut));
   }
}
