/*
 * Sanitizes user-supplied rich HTML and rewrites its resource URLs in two directions. encodeRich
 * and decodeRich both parse the input with htmlparser and send every top-level node through the
 * recursive parseNode, and a boolean selects whether URLs go through the Callback's encodeUrl or
 * its decodeUrl. The Option instance is passed unchanged down the recursion and controls script
 * and tag filtering, attribute checks through Sec, link targets, lazy-load hooks and, on decode
 * only, class-prefixing of CSS in style blocks. encodeText walks the same tree but keeps only
 * text.
 */
package fai.comm.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;

/**
 * Holds only static helpers; the per-call state is the Option and the StringBuilder passed down
 * the recursion, not fields.
 */
public class RichEncoder{
    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private RichEncoder(){
        throw new AssertionError();
    }

    /**
     * Per-call settings; parse builds a default instance when the caller passes null, so sec and
     * lazyLoad default to true and there is no callback.
     */
    public static class Option {
        /**
         * When true, script tags are dropped, embed and object get allowScriptAccess=never, tag
         * names and attributes go through Sec, and the onmouseover exception in allowHtmlTagAttr
         * applies.
         */
        public boolean sec = true;// for security check;value == true
        /**
         * When true, id and class are stripped from every kept tag, whether sec is on or off.
         */
        public boolean noIdAndClass = false;

        /**
         * Bit values for the flag field; each is a distinct power of two, so they combine with OR,
         * e.g. ALLOW_STYLE | TARGET_BLANK = 3.
         */
        public static final class Flag {
            public static final int ALLOW_STYLE = 1;    //允许style
            public static final int TARGET_BLANK = 2;   //添加target=_blank
            public static final int IMG_REMOVE = 4;     //移除img标签
        }

        /**
         * Bit set of Flag values, tested in parseNode with Misc.checkBit.
         */
        public int flag = 0;// for security check;value == Flag
        /**
         * When true, embed and object tags are dropped together with all their children.
         */
        public boolean noFlash = false;
        /**
         * Without a callback parseUrl returns null, so no URL changes and the lazy-load hooks are
         * never called.
         */
        public Callback callback = null;
        /**
         * Read only when decoding: text inside style tags then passes through parseStyle, which
         * puts this prefix in front of each selector.
         */
        public String decodeCls = null;// for add "class before css"; decode used only
        /**
         * On encode removeLazyLoad runs before the img URL is rewritten; on decode appendLazyLoad
         * runs after it.
         */
        public boolean lazyLoad = true;// lazy load handling of <img> tag
        /**
         * Keys for entries in extInfo; nothing in this class reads them, they are meant for the
         * Callback.
         */
        public static final class ExtInfoDef {
            public static final String FILEID_LIST = "fileidList";
            public static final String USE_SITE_FILE_KEY = "usfk";
        }
        /**
         * Passed as-is to the callback's encodeUrl and decodeUrl as the ext argument.
         */
        public Param extInfo = null;
        /**
         * When false, isMainVideoDomain accepts any media URL.
         */
        public boolean isSite = false;
        /**
         * Extra domain fragments accepted for video URLs; isMainVideoDomain works on a copy, so
         * this list is never modified.
         */
        public FaiList<String> faiUsrList = null;
        /**
         * Only when this is true, together with isSite, is the video host actually checked against
         * the allowed domains.
         */
        public boolean isSiteFreeVer = false;
        public boolean isOem = true;
        /**
         * When true, the onmouseover allowance for hoverQrCode links is turned off.
         */
        public boolean originalSafeMode = false;

        /**
         * Sets bits with OR, so adding a bit that is already set changes nothing.
         */
        public void addFlag(int flag) {
            this.flag |= flag;
        }
        /**
         * Clears bits with AND NOT, e.g. flag 3 with removeFlag(ALLOW_STYLE) becomes 2.
         */
        public void removeFlag(int flag) {
            this.flag &= ~flag;
        }
    }

    /**
     * Keys for the per-tag Param given to decodeUrl; IMG_RECT holds the Rect that parseImgRect
     * returns.
     */
    public static class TagInfo{
        public static final String IMG_RECT = "imgRect";
    }

    /**
     * Concatenates the text of every text node, skipping script and img subtrees. Text is kept
     * exactly as the parser gives it, so entities stay encoded and no separators are inserted
     * between blocks.
     */
    public static String encodeText(String html) throws Exception{
        if(html == null || html.isEmpty()){
            return "";
        }
        StringBuilder text = new StringBuilder(1024);
        org.htmlparser.Parser parser = org.htmlparser.Parser.createParser(html, "utf-8");

        NodeIterator iter = parser.elements();
        while(iter.hasMoreNodes()){
            Node node = iter.nextNode();
            encodeTextNode(node, text);
        }

        return text.toString();
    }

    /**
     * Null or empty input gives an empty string. The buffer is sized at twice the input because
     * rewritten URLs and added attributes can make the markup longer.
     */
    public static String encodeRich(String html, Option option) throws Exception{
        /**
         *
         * ●排除不允许的标签
         * ●<script></script>字段被过滤
         * ●设置<a></a>标签的target为_blank
         * ●设置<object></object>标签的allowScriptAccess为never
         * ●设置<embed></embed>标签的allowScriptAccess为never
         * ●获取<img></img>图片信息
         */
        if(html == null || html.isEmpty()){
            return "";
        }
        StringBuilder rich = new StringBuilder(html.length() * 2);
        parse(true, html, option, rich);
        return rich.toString();
    }

    /**
     * Runs the same walk as encodeRich with encode=false, then tidies up the non-breaking spaces
     * in the result.
     */
    public static String decodeRich(String rich, Option option) throws Exception{
        if(rich == null || rich.isEmpty()){
            return "";
        }
        StringBuilder html = new StringBuilder(rich.length() * 2);
        parse(false, rich, option, html);
        // Turns the first &nbsp; of a run between two non-space characters into a plain space,
        // e.g. "a&nbsp;b" becomes "a b" and "a&nbsp;&nbsp;b" becomes "a &nbsp;b"; an unmatched
        // group 2 appends nothing.
        return html.toString().replaceAll("(\\S)&nbsp;(&nbsp;)*(?=\\S)", "$1 $2");
    }

    /**
     * Shared core of encodeRich and decodeRich; the encode flag only selects the callback
     * direction and the direction-specific steps in parseNode.
     */
    private static void parse(boolean encode, String src, Option option, StringBuilder dst) throws Exception{
        if(src == null || src.isEmpty()){
            return;
        }
        // A null option is replaced by defaults rather than skipping the checks, so sec filtering
        // still runs.
        if(option == null){
            option = new Option();
        }

        org.htmlparser.Parser parser = org.htmlparser.Parser.createParser(src, "utf-8");

        // elements() yields only top-level nodes; parseNode recurses into the children itself.
        NodeIterator iter = parser.elements();
        while(iter.hasMoreNodes()){
            Node node = iter.nextNode();
            parseNode(encode, node, option, dst);
        }
    }

    /**
     * Appends the kept form of one node and its subtree to dst. Any early return drops the node
     * together with all its children. The order is: unclosed-div check, eval check, tag-specific
     * rewriting, Sec checks, attribute stripping, then output of the opening tag, the children and
     * the end tag.
     */
    private static void parseNode(boolean encode, Node node, Option option, StringBuilder dst) throws Exception{
        if(node == null){
            return;
        }
        if(node instanceof TagNode){
            TagNode tag = (TagNode)node;

            // toTagHtml renders only the opening tag with its current attributes, which is why the
            // div count below looks at the attributes alone.
            String tagHtmlStr = tag.toTagHtml();
            // A tag with no end tag whose opening text contains "div" is kept only if every "div"
            // lies inside alt values: `<img alt="div">` counts 1 against 1 and is kept, while
            // `<img src="div.png" alt="x">` counts 0 against 1 and is dropped. The match is
            // case-sensitive.
            if ((tag.getEndTag() == null) && tagHtmlStr != null && (tagHtmlStr.indexOf("div") != -1)) {
                //无结束标签且含div时, 只保留div全部出现在alt属性里的tag
                String altRegex = "\\s+alt\\s*=\\s*\"+(.*?)\"+";
                Pattern altPattern = Pattern.compile(altRegex);
                Matcher altMather = altPattern.matcher(tagHtmlStr);
                StringBuilder altBuilder = new StringBuilder();
                while (altMather.find()) {
                    altBuilder.append(altMather.group(0));
                }
                String imgAltStr = altBuilder.toString();
                // No alt attribute at all means the "div" must be somewhere else, so the tag is
                // dropped.
                if (imgAltStr.length() == 0) {
                    return;
                }

                int keyWordAltTimes = StringUtils.countMatches(imgAltStr, "div");
                int keyWordHtmlTimes = StringUtils.countMatches(tagHtmlStr, "div");
                if (keyWordAltTimes != keyWordHtmlTimes) {
                    return;
                }
            }

            // Tags with "eval(" in any attribute are dropped with their subtree before any other
            // processing.
            if (containXss(tag)) {//过滤包含Xss的tag
                return;
            }

            String name = tag.getTagName();
            // A script tag is dropped only in sec mode; otherwise it falls through and is written
            // out unchanged.
            if(node instanceof ScriptTag){
                if (option.sec) {
                    return;
                }
            }else if(node instanceof ImageTag){
                // IMG_REMOVE drops images in both directions, before any URL or callback work.
                if (Misc.checkBit(option.flag, Option.Flag.IMG_REMOVE)) {
                    return ;
                }
                ImageTag imgTag = (ImageTag)node;
                String url = imgTag.getImageURL();
                // The size is taken from the attributes before any rewriting; only decodeUrl
                // receives it, through tagInfo.
                Rect rect = parseImgRect(imgTag);
                Param tagInfo = new Param();
                tagInfo.setObject(TagInfo.IMG_RECT, rect);
                // url was read before this hook runs, so parseUrl sees the src as it appeared in
                // the input.
                if(encode && option.lazyLoad && option.callback != null){
                    option.callback.removeLazyLoad(imgTag);
                }
                setHoverImageUrl(imgTag, encode, name, option, tagInfo);
                String newUrl = parseUrl(encode, name, url, option, tagInfo);
                // A null result from parseUrl means the URL is not changed.
                if (newUrl != null) {
                    imgTag.setImageURL(newUrl);
                }
                // Runs after setImageURL, so the hook sees the decoded src.
                if(!encode && option.lazyLoad && option.callback != null){
                    option.callback.appendLazyLoad(imgTag);
                }
                String newAlt = imgTag.getAttribute("alt");
                // Any image without an alt attribute gets a single space, so every kept img has an
                // alt in the output.
                if (newAlt == null) {
                    imgTag.setAttribute("alt", " ");
                }
            }else if(name.equalsIgnoreCase("embed")){
                if(option.noFlash){
                    return;
                }
                String url = tag.getAttribute("src");
                // An embed whose src is not accepted is dropped entirely.
                boolean isMainVideoDomain = isMainVideoDomain(option.isSiteFreeVer, url, option.isSite, option.faiUsrList, tag, option);
                if (!isMainVideoDomain) {
                    return;
                }
                
                //带?file=参数的地址, 前段与file参数值分别处理
                String newUrl = null;
                if (url != null) {                   
                    // Example: "p.swf?file=abc&x=1" splits into "p.swf" and "abc&x=1". Each part
                    // is rewritten on its own, and "&x=1" is reattached unchanged. A URL with no
                    // "?file=" or with nothing after it gives one piece and is rewritten whole.
                    String[] urlStrs = url.split("\\?file=");
                    if (urlStrs.length == 2) {
                        String preUrl = parseUrl(encode, name, urlStrs[0], option, null);
                        if (preUrl != null) {
                            newUrl = preUrl + "?file=";
                        } else  {
                            newUrl = urlStrs[0] + "?file=";
                        }
                        
                        String urlStrs1 = urlStrs[1];
                        String preStr = urlStrs1;
                        String laseStr = "";
                        if (urlStrs1 != null) {
                            int indexOfAnd = urlStrs1.indexOf("&");
                            if (indexOfAnd != -1) {
                                preStr = urlStrs1.substring(0, indexOfAnd);
                                laseStr = urlStrs1.substring(indexOfAnd);
                            }
                        }
                        
                        preUrl = parseUrl(encode, name, preStr, option, null);
                        if (preUrl != null) {
                            newUrl += preUrl + laseStr;
                        } else {
                            // If the file value is not rewritten, the original remainder,
                            // including any trailing parameters, is kept.
                            newUrl += urlStrs1;
                        }
                        
                    } else {
                        newUrl = parseUrl(encode, name, url, option, null);
                    }
                }
                
                if (newUrl != null) {
                    tag.setAttribute("src", newUrl);
                }
                
                // Set after the src rewrite, so it applies to every kept embed in sec mode,
                // whatever its URL.
                if(option.sec){
                    tag.setAttribute("allowScriptAccess", "never");
                }
            } else if (name.equalsIgnoreCase("source")) {//html5 video支持多种格式
                // An HTML5 video source gets the same domain check as embed, then its src is
                // rewritten.
                String url = tag.getAttribute("src");
                boolean isMainVideoDomain = isMainVideoDomain(option.isSiteFreeVer, url, option.isSite, option.faiUsrList, tag, option);
                if (!isMainVideoDomain) {
                    return;
                }
                
                String newUrl = parseUrl(encode, name, url, option, null);
                if (newUrl != null) {
                    tag.setAttribute("src", newUrl);
                }
            }else if(name.equalsIgnoreCase("object")){
                if(option.noFlash){
                    return;
                }
                if(option.sec){
                    // Existing allowScriptAccess param children are forced to never; if there are
                    // none, one is appended. An object with no child list gets nothing added.
                    NodeList list = node.getChildren();
                    if(list != null){
                        boolean hasScriptAccessParam = false;
                        for(int i = 0; i < list.size(); i++){
                            Node child = list.elementAt(i);
                            if(child instanceof TagNode){
                                TagNode childTag = (TagNode)child;
                                if(childTag.getTagName().equalsIgnoreCase("param")){
                                    String childTagAttrName = childTag.getAttribute("name");
                                    if(childTagAttrName != null && childTagAttrName.equalsIgnoreCase("allowScriptAccess")){
                                        childTag.setAttribute("value", "never");
                                        hasScriptAccessParam = true;
                                    }
                                }
                            }
                        }
                        if(!hasScriptAccessParam){
                            TagNode childTag = new TagNode();
                            childTag.setTagName("param");
                            childTag.setAttribute("name", "'allowScriptAccess'");
                            childTag.setAttribute("value", "'never'");
                            list.add(childTag);
                            node.setChildren(list);
                        }
                    }
                }
            }else if(name.equalsIgnoreCase("a")){
                // Links get target=_blank only when TARGET_BLANK is set; other a attributes are
                // not touched here.
                if (Misc.checkBit(option.flag, Option.Flag.TARGET_BLANK)) {
                    tag.setAttribute("target", "_blank");
                }
            }else if(node instanceof TableTag){
                //table不做额外处理
            }else if (name.equalsIgnoreCase("video")) {//处理video标签的地址
                // A video tag is only domain-checked here; its src is not rewritten.
                String url = tag.getAttribute("src");
                boolean isMainVideoDomain = isMainVideoDomain(option.isSiteFreeVer, url, option.isSite, option.faiUsrList, tag, option);
                if (!isMainVideoDomain) {
                    return;
                }
            }else if(name.equalsIgnoreCase("audio")) {
                // audio src is rewritten without any domain check.
                String url = tag.getAttribute("src");
                String newUrl = parseUrl(encode, name, url, option, null);
                if (newUrl != null) {
                    tag.setAttribute("src", newUrl);
                }
            }
            if(option.sec){
                // Result 0 keeps the tag. 1 drops it with its subtree. Any other non-zero value
                // drops only the tag itself while its children are still processed into dst, e.g.
                // the text inside an unwrapped tag survives.
                int rt = Sec.checkValidHtmlTagName(name, Misc.checkBit(option.flag, Option.Flag.ALLOW_STYLE), option, tag);
                if(rt != 0){
                    Log.logDbg("not supported;tag=%s", name);
                    if(rt == 1){
                        return;
                    }
                    NodeList list = node.getChildren();
                    if(list != null){
                        for(int i = 0; i < list.size(); i++){
                            Node child = list.elementAt(i);
                            parseNode(encode, child, option, dst);
                        }
                    }
                    return;
                }

                // Names are collected first and removed after the loop, so the attribute Vector is
                // not changed while it is being iterated.
                FaiList<String> attrNameList = new FaiList<String>();
                Vector<Attribute> attrList = tag.getAttributesEx();
                for(Attribute attr : attrList){
                    String attrName = attr.getName();
                    String attrValue = attr.getValue();
                    // A permitted onmouseover value bypasses Sec's attribute check entirely.
                    if(allowHtmlTagAttr(option, tag, attrName, attrValue)) {
                        continue;
                    }
                    rt = Sec.checkValidHtmlTagAttr(attrName, attrValue);
                    if(rt != 0){
                        Log.logErr("not supported;tag attr=%s:%s", attrName, attrValue);
                        attrNameList.add(attrName);
                    }
                }
                for (String attrName : attrNameList) {
                    tag.removeAttribute(attrName);
                }
            }

            //去掉jquery属性, 以及按需去掉id\class属性
            boolean noIdAndClass  = option.noIdAndClass;
            // Runs whether or not sec is on. The names are compared case-sensitively: a prefix
            // test for jquery and exact lowercase for id and class.
            Vector<Attribute> attrList = tag.getAttributesEx();
            if(attrList != null){
                FaiList<String> attrNameList = new FaiList<String>();
                for(Attribute attr : attrList){
                    String attrName = attr.getName();
                    if(attrName != null){
                        if(attrName.startsWith("jquery") || (noIdAndClass && ("id".equals(attrName) || "class".equals(attrName)))){
                            attrNameList.add(attrName);
                        }
                    }
                }
                for (String attrName : attrNameList) {
                    tag.removeAttribute(attrName);
                }
            }
            
            // Rendered only after all attribute changes above, so the output reflects them.
            dst.append(tag.toTagHtml());
            NodeList list = node.getChildren();
            if(list != null){
                for(int i = 0; i < list.size(); i++){
                    Node child = list.elementAt(i);
                    // When decoding with decodeCls, text inside style goes through parseStyle
                    // instead of being copied. A non-text child of style is logged and not
                    // written.
                    if(!encode && option.decodeCls != null && name.equalsIgnoreCase("style")){
                        if(child instanceof TextNode){
                            parseStyle(((TextNode)child).getText(), option.decodeCls, dst);
                        }else{
                            Log.logErr("unknown style child %s", node.getClass());
                        }
                    }else{
                        parseNode(encode, child, option, dst);
                    }
                }
            }
            // An end tag is written only if the parser paired one with this tag; unclosed tags
            // produce none.
            Tag end = tag.getEndTag();
            if(end != null){
                dst.append(end.toTagHtml());
            }
        }else if(node instanceof TextNode){
            TextNode textNode = (TextNode)node;
            dst.append(textNode.getText());
        }
    }

    private static String WIDTH_STR = "width:";
    private static String HEIGHT_STR = "height:";
    private static String PX_STR = "px";
    /**
     * Tries inline style first, then the width and height attributes, and returns (-1,-1) when no
     * size can be read. Example: style "width:100px;height:50px" gives windex 0 and a px at 9, so
     * substring(6,9) is "100", and the same steps give Rect(100,50).
     */
    private static Rect parseImgRect(ImageTag imageTag){
        String style = imageTag.getAttribute("style");
        int windex = -1;
        int hindex = -1;
        int pxindex = -1;
        int tmpPos = -1;
        if (null != style && !style.isEmpty()) {
            windex = style.indexOf(WIDTH_STR);
            hindex = style.indexOf(HEIGHT_STR);
            if (windex >= 0 && hindex >= 0) {
                pxindex = style.indexOf(PX_STR, windex);
                int width = -1;
                int height = -1;
                if (pxindex >= 0) {
                    String tmpStr = style.substring(windex + WIDTH_STR.length(), pxindex);
                    width = Parser.parseInt(tmpStr, -1);
                }
                // If the style width cannot be parsed, the height is not tried and control falls
                // through to the attributes.
                if (width != -1) {
                    pxindex = style.indexOf(PX_STR, hindex);
                    if (pxindex >= 0) {
                        String tmpStr = style.substring(hindex + HEIGHT_STR.length(), pxindex);
                        height = Parser.parseInt(tmpStr, -1);
                    }
                    if (height != -1) {
                        return new Rect(width, height);
                    }
                }
            }
        }
        String attrWidth = imageTag.getAttribute("width");
        if (null != attrWidth && !attrWidth.isEmpty()) {
            tmpPos = attrWidth.indexOf(PX_STR);
            // A "px" suffix is cut off ("120px" becomes "120") only when it follows at least one
            // character.
            if (tmpPos > 0) {
                attrWidth = attrWidth.substring(0, tmpPos);
            }
            int width = Parser.parseInt(attrWidth, -1);
            // A bad width returns (-1,-1) at once, without trying the height.
            if (width < 0) {
                return new Rect(-1, -1);
            }
            String attrHeight = imageTag.getAttribute("height");
            if (null != attrHeight && !attrHeight.isEmpty()) {
                tmpPos = attrHeight.indexOf(PX_STR);
                if (tmpPos > 0) {
                    attrHeight = attrHeight.substring(0, tmpPos);
                }
                int height = Parser.parseInt(attrHeight, -1);
                if (height < 0) {
                    return new Rect(-1, -1);
                }
                return new Rect(width, height);
            } else {
                return new Rect(-1, -1);
            }

        }
        return new Rect(-1, -1);
    }

    /**
     * Returns the callback's replacement, or null to mean "keep the original". The result is null
     * when there is no callback, no URL or only whitespace, and the URL is trimmed before it
     * reaches the callback. The tag argument is the tag name, so the callback can treat img,
     * embed, source and audio differently.
     */
    private static String parseUrl(boolean encode, String tag, String url, Option option, Param tagInfo) throws Exception{
        if(option.callback == null){
            return null;
        }
        if (url == null) {
            return null;
        }
        
        url = url.trim();
        if (url.isEmpty()) {
            return null;
        }
        
        String newUrl;
        if(encode){
            newUrl = option.callback.encodeUrl(tag, url, option.extInfo);
            if(newUrl != null){
                Log.logDbg("encodeRichUrl %s->%s", url, newUrl);
            }
        }else{
            newUrl = option.callback.decodeUrl(tag, url, tagInfo, option.extInfo);
            if(newUrl != null){
                Log.logDbg("decodeRichUrl %s->%s", url, newUrl);
            }
            if (url != null && url.indexOf("ABUIABACGAAgwsTm5AUo7K6yZzDnBzjqBA") != -1) {
                Log.logDbgStack("ABUIABACGAAgwsTm5AUo7K6yZzDnBzjqBA", 10);
                Log.logDbg("ABUIABACGAAgwsTm5AUo7K6yZzDnBzjqBA = %s; url =%s;", newUrl, url);
            }
        }
        return newUrl;
    }

    /**
     * Script and img subtrees contribute nothing; any other tag contributes only the text of its
     * descendants.
     */
    private static void encodeTextNode(Node node, StringBuilder text){
        if(node == null){
            return;
        }
        if(node instanceof TagNode){
            if(node instanceof ScriptTag || node instanceof ImageTag){
                return;
            }
            NodeList list = node.getChildren();
            if(list != null){
                for(int i = 0; i < list.size(); i++){
                    Node child = list.elementAt(i);
                    encodeTextNode(child, text);
                }
            }
        }else if(node instanceof TextNode){
            TextNode textNode = (TextNode)node;
            text.append(textNode.getText());
        }
    }

    private static void parseStyle(String html, String cls, StringBuilder sb){
        if(html == null || html.isEmpty()){
            return;
        }
        try{
            int len = html.length();
            boolean inComment = false;
            int keyBeg = 0;//-1表示在{}内或注释内
            for(int i = 0; i < len; i++){
                char c = html.charAt(i);
                if(c == '*' && i + 1 < len && html.charAt(i + 1) == '/'){
                    inComment = false;
                    i++;
                    keyBeg = i + 1;
                }else if(!inComment){
                    if(c == '/' && i + 1 < len && html.charAt(i + 1) == '*'){
                        parseStyleAppend(html, cls, sb, keyBeg, i);
                        keyBeg = -1;
                        inComment = true;
                        i++;
                    }else if(c == '<' && i + 4 < len && html.charAt(i + 1) == '!' && html.charAt(i + 2) == '-' && html.charAt(i + 3) == '-'){
                        parseStyleAppend(html, cls, sb, keyBeg, i);
                        sb.append("<!--");
                        i += 3;
                        keyBeg = i + 1;
                    } else if (c == '-' && i + 3 < len && html.charAt(i + 1) == '-' && html.charAt(i + 2) == '>') {
                        sb.append("-->");
                        i += 2;
                        keyBeg = i + 1;
                    }
                    else{
                        switch(c){
                        case '{':
                            parseStyleAppend(html, cls, sb, keyBeg, i);
                            sb.append(c);
                            keyBeg = -1;
                            break;
                        case '}':
                            sb.append(c);
                            keyBeg = i + 1;
                            break;
                        case ',':
                            if(parseStyleAppend(html, cls, sb, keyBeg, i)){
                                keyBeg = i + 1;
                            }
                            sb.append(c);
                            break;
                        case '\r':
                        case '\n':
                            if(parseStyleAppend(html, cls, sb, keyBeg, i)){
                                keyBeg = i + 1;
                            }
                            sb.append(c);
                            break;
                        default:
                            // Outside braces, characters are held back as selector text instead of
                            // being copied now.
                            if(keyBeg == -1){
                                sb.append(c);
                            }
                            break;
                        }
                    }
                }
            }
        }catch(Exception exp){
            Log.logErr(exp, "error %s", html);
        }
    }

    /**
     * Writes the pending selector with the cls prefix. It returns true whenever a selector was
     * pending, even an empty one, so the caller moves keyBeg past the separator only in that case.
     * A "body" selector becomes cls alone, so body rules apply to the container.
     */
    private static boolean parseStyleAppend(String html, String cls, StringBuilder sb, int keyBeg, int i){
        if(keyBeg != -1){
            String key = html.substring(keyBeg, i).trim();
            if(!key.isEmpty()){
                sb.append(cls);
                if(!key.equalsIgnoreCase("body")){
                    sb.append(" ");
                    sb.append(key);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only images whose class contains "hoverImage" are handled. Both _defImg and _hovImg go
     * through parseUrl with the img tag name and the same tagInfo, and a null result leaves that
     * attribute unchanged.
     */
    private static void setHoverImageUrl(ImageTag img, boolean encode, String name, Option option, Param tagInfo) throws Exception{
        String imgClass = img.getAttribute("class");    //是否是悬停图片的class
        if (imgClass != null) {
            boolean hasHoverImage = imgClass.indexOf("hoverImage") != -1;
            if  (hasHoverImage) {
                String defImagePath = img.getAttribute("_defImg");
                String newDefImagePath = parseUrl(encode, name, defImagePath, option, tagInfo);
                String hoverImagePath = img.getAttribute("_hovImg");
                String newHoverImagePath = parseUrl(encode, name, hoverImagePath, option, tagInfo);

                if (newHoverImagePath != null) {
                    img.setAttribute("_hovImg", newHoverImagePath);
                }
                if (newDefImagePath  != null) {
                    img.setAttribute("_defImg", newDefImagePath);
                }
            }
        }
    }

    /**
     * 判断视频链接是否属于主要视频网站或用户域名
     * @param isSiteFreeVer
     * @param url
     * @param isSite
     * @param faiUsrList 允许的用户域名列表
     * @return
     */
    public static boolean isMainVideoDomain (boolean isSiteFreeVer, String url, boolean isSite, FaiList<String> faiUsrList) {
        //非站点直接返回可以显示
        if (!isSite) {
            // Outside a site every URL is accepted, before any list work is done.
            return true;
        }

        // Nine built-in video-site domain fragments are merged into a copy of the caller's list.
        String[] mainVideoDomian = new String[]{"youku.com", "qiyi.com", "iqiyi.com", "tudou.com", "qq.com", "ku6.com", 
                "baidu.com", "hunantv.com", "mgtv.com"};
        if (faiUsrList == null) {
            faiUsrList = new FaiList<String>();
        }
        faiUsrList = new FaiList<String>(faiUsrList);    //复制一份, 调用方的列表不变
        faiUsrList.addAll(Arrays.asList(mainVideoDomian));

        // A missing or blank URL is accepted.
        if (url == null || url.trim().isEmpty()) {
            return true;
        }

        // Only the free site version restricts domains; any other version accepts everything.
        if (!isSiteFreeVer) {   //不是网站免费版直接返回true
            return true;
        }

        String domain = "";
        try {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                if (!url.startsWith("://") && !url.startsWith("//")) {
                    domain = new URL("http://" + url).getHost();
                } else if (url.startsWith("://")){
                    domain = new URL("http" + url).getHost();
                } else {
                    domain = new URL("http:" + url).getHost();
                }
            } else {
                domain = new URL(url).getHost();
            }
        } catch (MalformedURLException e) {
            Log.logErr("isMainVideoDomain get domain err;url = " + url);
            domain = "";
        }

        // Each entry is tested as a substring of the host, e.g. host "media.example.com" matches
        // entry "example.com".
        for (String faiUsr : faiUsrList) {
            faiUsr = faiUsr.replaceAll(".usersite.example", "").trim();
            if (domain.contains(faiUsr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts the URL when there is no tag, the URL is blank, or decodeUrl recognizes it by
     * returning a non-blank result. Otherwise it defers to the list-based check. The decode
     * direction is used even while encoding. A callback exception is treated like no match, and
     * with no callback parseUrl returns null, so the list check decides.
     */
    public static boolean isMainVideoDomain(boolean isSiteFreeVer, String url, boolean isSite, FaiList<String> faiUsrList, TagNode tag,
            Option option) {
        if (tag == null) {
            return true;
        }
        
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        
        String newUrl = "";
        try {
            newUrl = parseUrl(false, tag.getTagName(), url, option, null);
        } catch (Exception e) {
            newUrl = "";
        }
        
        if (newUrl != null && !newUrl.trim().isEmpty()) {
            return true;
        }
        
        return isMainVideoDomain(isSiteFreeVer, url, isSite, faiUsrList);
    }
    
    /**
     * 是否包含xss脚本attribute
     * 
     * @param tag
     * @return true:包含
     */
    public static boolean containXss(TagNode tag) {
        // A null tag, or a tag with no attribute list, counts as clean.
        if (tag == null) {
            return false;
        }
        Vector attrs = tag.getAttributesEx();
        if (attrs == null) {
            return false;
        }
        for (Object attr : attrs) {
            if (attr == null) {
                continue;
            }

            // Each attribute's string form is lowercased, so "EVAL(" and other case variants in a
            // name or value are caught.
            if (attr.toString().toLowerCase().contains("eval(")) {
                return true;
            }
        }
        return false;
    }
    
    // Site.hoverQrCode(...)的参数: 名字、数字, 或不含引号、反斜杠、实体(&amp;除外)的字符串
    private static final String HOVER_QR_ARG = "(?:[\\w.$]+|'(?:[^'\"\\\\&]|&amp;)*'|\"(?:[^'\"\\\\&]|&amp;)*\")";
    /**
     * The value must consist entirely of one Site.hoverQrCode(...) call with an optional
     * semicolon, because matches() covers the whole string. `Site.hoverQrCode(this, 'a&amp;b',
     * 3);` matches, while `Site.hoverQrCode(x); other()` does not.
     */
    private static final Pattern HOVER_QR_PATTERN = Pattern.compile("Site\\.hoverQrCode\\(\\s*(?:" + HOVER_QR_ARG + "(?:\\s*,\\s*" + HOVER_QR_ARG + ")*)?\\s*\\)\\s*;?\\s*");
    /**
     * Returns true only for onmouseover on an a tag, with sec on and originalSafeMode off, and a
     * value that fully matches HOVER_QR_PATTERN. The attribute name is compared case-sensitively,
     * and a null or empty name or value is never allowed.
     */
    private static boolean allowHtmlTagAttr(Option option, TagNode tag, String name, String value) {
        if (Str.isEmpty(name) || Str.isEmpty(value)) {
            return false;
        }
        //a标签下onmouseover 标签
        if ("a".equalsIgnoreCase(tag.getTagName()) && !option.originalSafeMode && option.sec && "onmouseover".equals(name) 
                && HOVER_QR_PATTERN.matcher(value).matches()) {
            return true;
        }
        return false;
    }
    
    /**
     * Supplies every URL rewrite and lazy-load change. Returning null from encodeUrl or decodeUrl
     * keeps the original URL, and an exception thrown here propagates out of encodeRich or
     * decodeRich, except in the six-argument isMainVideoDomain, which catches it.
     */
    public interface Callback{
        /*
         * @param tag: html tag
         * @param oldVa: Old Url
         * @param ext: option.extInfo
         */
        String encodeUrl(String tag, String oldVa, Param ext) throws Exception;
        /*
         * @param tag: html tag
         * @param oldVa: Old Url
         * @param tagInfo: tag info, holds TagInfo.IMG_RECT for <img>
         * @param ext: option.extInfo
         */
        String decodeUrl(String tag, String oldVa, Param tagInfo, Param ext) throws Exception;
        /**
         * Called only while decoding, with lazyLoad set, after the img src has been rewritten.
         */
        void appendLazyLoad(ImageTag img) throws Exception;
        /**
         * Called only while encoding, with lazyLoad set, before the img src is rewritten.
         */
        void removeLazyLoad(ImageTag img) throws Exception;
    }
}
