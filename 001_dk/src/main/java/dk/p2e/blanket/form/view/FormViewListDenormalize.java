package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

/**
 * Shows the list with consecutive rows that share the column 1 value merged into one table row.
 * Column 0 appears once per group, and columns 1 onward repeat side by side, up to repeatMax
 * times.
 */
public class FormViewListDenormalize extends FormViewList
{
  public FormViewListDenormalize(Command c, Security s) {super(c,s);}

  /** Overskriver header rendering, hvis der findes gentagelser */
  protected String renderDataTableHeader()
  {
    if (repeatMax==0) return super.renderDataTableHeader();

    StringBuilder header = new StringBuilder();

    // Column 0 gets a single header with no number suffix, because it is emitted only once per
    // group.
    Field field = (Field) fields.get(0); // SKAL have 1 kolonne
    if (field.listField)
    {
      if (!command.flagNoLinks && !command.flagInclude)
      {
        header.append(ElementContent.wrapTableCellHeader(field.renderHeaderSortLink(), field.getFieldName()));
      }
      else
      {
        header.append(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay()));
      }
    }

    // Each repetition gets a numbered copy of the list columns from 1 onward. For example, with
    // repeatMax 3 and columns A, B the header reads A1 B1 A2 B2 A3 B3.
    for (int rep=0; rep<repeatMax; rep++)
    {
      for (int col=1; col<fields.size(); col++)
      {
        field = (Field) fields.get(col);
        if (field.listField)
        {
          if (!command.flagNoLinks && !command.flagInclude)
          {
            header.append(ElementContent.wrapTableCellHeader(field.renderHeaderSortLink() + (rep+1), field.getFieldName()));
          }
          else
          {
            header.append(ElementContent.wrapTableCellHeader(field.getFieldNameDisplay() + (rep+1)));
          }
        }
      }
    }

    return header.toString();
  }
  /**
   * Starts at 1 and is only ever raised through Math.max, so it is never below 1. checkRepeatLevel
   * does not reset it.
   */
  int repeatMax = 1;
  int repeatCounter = 1;
  boolean[] isRowRepeat;

  /** Bestemmer størrelsen på antallet af gentagne kolonner.
      Endevariabel der styrer outputtet er repeatMax.
  */
  protected void checkRepeatLevel(int rows)
  {
    // isRowRepeat[row] is true when the row has the same column 1 value as the row directly before
    // it. Row 0 is always false.
    isRowRepeat = new boolean[rows];

    Field repeatColumn = (Field) fields.get(1); // Repeat column
    String thisValue=null, prevValue=null;
    // Only adjacent rows are compared, so equal values that are not next to each other start new
    // groups. For example, x,x,y,x,x,x gives groups of 2, 1 and 3, so repeatMax is 3 and the flags
    // are F,T,F,F,T,T.
    for (int row = 1; row < rows; row++)
    {
      prevValue=repeatColumn.getItemValue(row-1);
      thisValue=repeatColumn.getItemValue(row);

      if (thisValue.equals(prevValue))
      {
        repeatCounter++;
        isRowRepeat[row]=true;
      }
      else
      {
        repeatMax = Math.max(repeatMax, repeatCounter);
        repeatCounter = 1;
      }
    }
    // Include the last group of repetitions
    repeatMax = Math.max(repeatMax, repeatCounter);
    if (rows > 0) isRowRepeat[0]=false;
    // Reset to 0 because renderDataTable reuses it as the zero-based index of the current
    // repetition within a group.
    repeatCounter=0;
  }

  /** Renders the list as an HTML table, one table row per group of repeated rows
      @return the table markup
  */
  protected StringBuilder renderDataTable()
  {
    StringBuilder out = new StringBuilder(20000);

    int rows;

    Field idColumn = (Field) fields.get(0); // Anvendes inde i loopet
    rows = idColumn.getNumberOfValueLines();

    // Must run before the header and the row loop, since both read repeatMax and the loop reads
    // isRowRepeat.
    checkRepeatLevel(rows);
    out.append(ElementContent.wrapTableRow(renderDataTableHeader()));

    StringBuilder lines = new StringBuilder();
    for (int row = 0; row < rows; row++)
    {
      // Set per row so that field rendering refers to the current record.
      command.DataID = Parser.getInteger(idColumn.getItemValue(row));
      command.listRowNumber = row;

      // The id column is written only at the first row of a group.
      if (!isRowRepeat[row])
      {
        Field field = (Field) fields.get(0); // SKAL have 1 kolonne
        String cell = field.renderTableItem(row);
        lines.append(ElementContent.wrapTableCellValue(cell,field.isAlignRight));
      }

      // Counts the list columns from 1 onward. The padding below needs this so that short groups
      // line up with the header.
      int countOutputColumns = 0;
      for (int col = 1; col < fields.size(); col++)
      {
        Field field = (Field) fields.get(col);
        if (field.listField == true)
        {
          String cell = null;
          // A failing cell becomes "[ERROR]", so the row still has the right number of cells.
          try
          {
            cell = field.renderTableItem(row);
            lines.append(ElementContent.wrapTableCellValue(cell,field.isAlignRight));
          }
          catch (Exception e)
          {
            // Don't crash on errors while rendering a cell
            lines.append(ElementContent.wrapTableCellValue("[ERROR]",false));
          }
        }
        if (field.listField)
        {
          countOutputColumns++;
        }
      }

      {
        // Check for duprækker
        if (row < rows-1 && isRowRepeat[row+1] )
        {
          // Same repetition as previous row
          repeatCounter++;
        }
        else // Ny rækker kommer næste gang
        {
          // Pad the missing repetitions with N/A cells
          for (int i = repeatCounter+1; i<repeatMax; i++)
          {
            // A group holds repeatCounter+1 repetitions, and the rest up to repeatMax are padded.
            // For example, with repeatMax 3 and a group of one row, two blocks of N/A cells are
            // added.
            for (int c=0; c<countOutputColumns; c++)
            {
              // No field data, add a blank field
              lines.append(ElementContent.wrapTableCellValue("N/A"));
            }
          }
          // The row is written when the next row starts a new group or this is the last row.
          out.append(ElementContent.wrapTableRow(lines.toString(), command.listRowClassName));
          // The output is there, now for the next element repetitions
          lines = new StringBuilder();
          repeatCounter = 0;
        }
      }
    }
    // Output the last group of rows
    if (lines.length() > 0)
    {
      out.append(ElementContent.wrapTableRow(lines.toString(), command.listRowClassName));
    }
    // Leaves command.DataID at 0 rather than at the last row's ID.
    command.DataID=0;
    return ElementContent.wrapTableGridMk2(out, StyleNames.VIEW_LIST);
  }
}
