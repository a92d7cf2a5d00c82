/*
 * Splits a string into lines that fit a pixel width and groups them into fixed-size pages. The
 * constructor wraps the text once and derives lines per page and the page count; getPage copies
 * out one 1-based page.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextPager{
    private String[] lines;//存放每页文字
    /** Number of pages this {@link TextPager} has */
    private int pageCount;
    
    /** Number of lines per page in this {@link TextPager} */
    private int linesPerPage;
    
    public TextPager(String text,int width,int height,int space,Font font){
        lines = wrapText(text,width,font);
        //每页
        linesPerPage = (height+space) / (space+font.getHeight());
        // Each line needs its height plus spacing, except that the last needs no spacing; 200
        // high, spacing 5 and a 15-pixel font give 205 / 20 = 10. A box shorter than one line
        // yields 0, so getPage then always throws.
        if(linesPerPage<=0){
            this.pageCount = 0;
            this.lines = null;
            return;
        }
        // Rounds up and keeps at least one page: 23 lines at 10 per page give 3 pages, and no
        // lines give 1 empty page.
        this.pageCount = Math.max(1,(lines.length-1)/linesPerPage+1);
    }
    
    public final int getPageCount(){
        return pageCount;
    }
    
    public final String[] getPage(int page){
        if (page <= 0 || page > pageCount){
            throw new IllegalArgumentException();
        }
        int start = (page-1)*linesPerPage;
        //end---startIndex 当前页的存储行数的数组长度
        int end = Math.min(lines.length,page*linesPerPage);
        String[] pageLines = new String[end-start];
        for(int i=0;i<pageLines.length;++i){
            pageLines[i] = lines[i+start];
        }
        return pageLines;
    }
    
    private static String[] wrapText(String text,final int width,final Font font){
        Vector array = new Vector();//创建一个空数组   
        if(text == null || font == null) return getStringArray(array);
        
        int startIndex = 0;
        int current = startIndex;//文本遍历的位置current = startIndex
        int sublen = 1;//截取的字数
        int textLength = text.length();
        boolean breakFlag = false;
        while(startIndex < textLength){//循环分析每行文字
            sublen=1;
            // Grows the line while one more character still stays narrower than width; each pass
            // consumes at least one character, even one wider than width.
            while(current+sublen<textLength && font.substringWidth(text,startIndex,sublen+1) < width){
                sublen++;
            }
            current = (textLength-startIndex) > sublen ? (startIndex+sublen) : textLength;
            String currentLine = text.substring(startIndex,current);//每行数据
            int newLine = currentLine.indexOf('\n');
            if(newLine == -1){//换行符不存在
                breakFlag = true;
                array.addElement(currentLine);
            }else{//换回符存在
                // Resumes just after the newline: for a segment of a, b, newline, c, d it moves 3
                // past the segment start and keeps "ab".
                current = current - (currentLine.length() - newLine) +1;
                currentLine = currentLine.substring(0,newLine);
                // An empty piece right after a width-based wrap is skipped, so a newline at a wrap
                // point adds no blank line; a second newline in a row still does.
                if(breakFlag && currentLine.length() == 0){//过滤空白行
                    breakFlag = false;
                }
                else{
                    breakFlag = false;
                    array.addElement(currentLine);
                }
            }
            startIndex = current;//重新赋值下一次遍历开始位置
            sublen = 1;//初始化截取字数
        }
        return getStringArray(array);
    }
    private static String[] getStringArray(Vector v) {
        String[] strings = new String[v.size()];
        v.copyInto(strings);
        return strings;
    }
}
