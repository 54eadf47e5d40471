/*
 * Reads separator-delimited records from a character stream: readNext takes one physical line from
 * readRawLine and splits it with parseLine. readRawLine discards linesToSkip lines on its first
 * call only, and clears hasMore at end of input, after which readNext returns null. A quoted field
 * can run past the end of a line. When it does, parseLine itself calls readRawLine to pull the
 * continuation lines, so one record can consume several lines of input.
 */
package com.norsatix.android.torvovia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
    
    public BufferedReader reader;
    
    public boolean hasMore = true;
    
    public char separator;
    
    public char quoteChar;
    
    public int linesToSkip;
    
    /**
     * Set after the first readRawLine call so the leading lines are skipped only once.
     */
    public boolean headerSkipped;
    
    public CsvReader( Reader reader ) {
        // Defaults are a comma separator, double-quote quoting and no skipped lines.
        this( reader, ',', '"', 0 );
    }
    
    public CsvReader( Reader reader, char separator, char quoteChar, int linesToSkip ) {
        this.reader = new BufferedReader( reader );
        this.separator = separator;
        this.quoteChar = quoteChar;
        this.linesToSkip = linesToSkip;
    }
    
    public final String readRawLine() throws IOException {
        if( !headerSkipped ) {
            for( int i = 0; i < linesToSkip; i++ ) {
                reader.readLine();
            }
            headerSkipped = true;
        }
        String rawLine = reader.readLine();
        if( rawLine == null ) {
            hasMore = false;
        }
        return hasMore ? rawLine : null;
    }
    
    public final String[] parseLine( String rawLine ) throws IOException {
        if( rawLine == null ) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        StringBuffer curVal = new StringBuffer();
        boolean inQuotes = false;
        do {
            // A quoted field was still open at the end of the previous line, so the line break
            // becomes part of the value and the next line continues it. At end of input the
            // partial value is kept as the last field.
            if( inQuotes ) {
                curVal.append( "\n" );
                rawLine = readRawLine();
                if( rawLine == null ) {
                    break;
                }
            }
            for( int i = 0; i < rawLine.length(); i++ ) {
                char c = rawLine.charAt( i );
                if( c == quoteChar ) {
                    // Inside quotes, two quote characters in a row stand for one literal quote:
                    // "x""y" yields x"y, and i++ skips the second quote.
                    if( inQuotes
                            && rawLine.length() > ( i + 1 )
                            && rawLine.charAt( i + 1 ) == quoteChar ) {
                        curVal.append( rawLine.charAt( i + 1 ) );
                        i++;
                    } else {
                        inQuotes = !inQuotes;
                        // the tricky case of an embedded quote in the middle:
                        // a,bc"d"ef,g
                        if( i > 2 //not on the beginning of the line
                                && rawLine.charAt( i - 1 ) != this.separator //not at the
                                                                             // beginning
                                                                             // of an
                                                                             // escape
                                                                             // sequence
                                && rawLine.length() > ( i + 1 )
                                && rawLine.charAt( i + 1 ) != this.separator //not at the
                                                                             // end of an
                                                                             // escape
                                                                             // sequence
                        ) {
                            // For a,bc"d"ef,g the quotes at indexes 4 and 6 both pass these
                            // checks. inQuotes toggles on and back off, and the field becomes
                            // bc"d"ef.
                            curVal.append( c );
                        }
                    }
                } else if( c == separator && !inQuotes ) {
                    values.add( curVal.toString() );
                    curVal = new StringBuffer();
                } else {
                    curVal.append( c );
                }
            }
        } while( inQuotes );
        // The last field has no trailing separator, so it is added after the loop; an empty line
        // yields one empty string.
        values.add( curVal.toString() );
        return values.toArray( new String[values.size()] );
    }
    
    public String[] readNext() throws IOException {
        String nextLine = this.readRawLine();
        return hasMore ? parseLine( nextLine ) : null;
    }
    
}
