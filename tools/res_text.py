"""string.bin and dialoge.bin, read by ByteUtil.loadText / ByteUtil.loadDialogue (placeholder texts).

string.bin entry: big-endian shorts page size (characters), left x, top y, line height, then the
text as Java readUTF (u2 byte length + UTF-8); '\n' breaks a line.
dialoge.bin entry (one per chapter 0..7): one readUTF string, lines split by '\n', each line
"speaker|portrait frame|body". The speakers are the names GameScreen compares to pick a portrait.
"""
import struct

# speakers as GameScreen compares them: A portrait a.bin 33, B portrait a.bin 34 (chapter 3),
# C ObjectPool.sceneSprite (chapter 4), D ObjectPool.bannerSprite (in-level scenes)
A, B, C, D = "\u591a\u7eb3\u6cf0\u7f57", "\u6765\u6602\u90a3\u591a", "\u65af\u666e\u6797\u7279", "\u65af\u96f7\u5fb7"

# page of at most 7 lines of 11 wide characters between x 20 and 156, lines 16 px apart from y 32
# (below the 20 px tall corner pieces the text screens draw at y 10)
LAYOUT = (77, 20, 32, 16)

STRINGS = [
    # 0 help
    "【操作】\n方向键或2、4、6、8键移动，上键跳跃，下键蹲下。5键攻击，按住0键蓄力，攻击力将加强。"
    "1键、3键向左、向右跳跃，7键、9键是特殊技能。\n左软键确认或翻页，右软键返回，游戏中打开菜单。\n"
    "【目标】\n打倒沿途的敌人，拾取补血道具和卡片，有的门需要卡片才能打开。在机器前按上键可以操作机关。"
    "每章尽头都有强敌等着你，过关后自动存档，可从主菜单载入游戏。",
    # 1 about
    "【关于】\n横版动作过关游戏，共八章。\n屏幕：176x220\n版本：1.0\n本游戏的文字均为占位内容。",
    # 2 unused
    "",
    # 3 story before chapter 2
    "（占位文字）第一章结束了。这一页是第二章开始前的故事，正式的内容以后再写。",
    # 4 opening
    "（占位文字）这一页是游戏开场的故事，正式的内容以后再写。\n"
    "第一章马上就要开始了。",
    # 5 story before chapter 3
    "（占位文字）第二章结束了。这一页是第三章开始前的故事，正式的内容以后再写。",
    # 6 story before chapter 6
    "（占位文字）第五章结束了。这一页是第六章开始前的故事，正式的内容以后再写。",
    # 7 story before chapter 7
    "（占位文字）第六章结束了。这一页是第七章开始前的故事，正式的内容以后再写。",
    # 8 story before chapter 8
    "（占位文字）第七章结束了。这一页是最后一章开始前的故事，正式的内容以后再写。",
    # 9 ending
    "（占位文字）最后一章结束了。这一页是游戏结局的故事，正式的内容以后再写。\n感谢您的游玩！",
]

DIALOGUE = [
    # 0: before the first level
    [(A, 0, "又有敌人在街上捣乱了，我得去看看。"),
     (A, 1, "先活动一下身手：5键攻击，按住0键蓄力攻击，攻击力将加强。1键、3键向左、向右跳跃，7键、9键是特殊技能。"),
     (A, 0, "出发吧！")],
    [(A, 0, "继续前进。")],
    [(A, 0, "继续前进。")],
    # 3: before the level, two portraits
    [(B, 0, "前面就是港口了，敌人一定埋伏在那里。"),
     (A, 1, "我去打开仓库的机关，你掩护我。"),
     (B, 1, "小心，别被他们包围了。"),
     (A, 0, "放心吧！")],
    # 4: lines 0-2 before the level, 3-4 when the boss appears, 5 after it falls
    [(A, 0, "这里的气氛不太对劲。"),
     (C, 0, "敌人的首领就在附近，千万不要大意。"),
     (A, 1, "明白，我会小心的。"),
     (D, 0, "哈哈哈，你终于来了！"),
     (A, 0, "今天就是你的末日！"),
     (D, 0, "可恶……这次算你走运，我们后会有期！")],
    [(A, 0, "继续前进。")],
    [(A, 0, "继续前进。")],
    # 7: final boss scene in the level
    [(D, 0, "你竟然能走到这里。"),
     (A, 1, "你的阴谋到此为止了！"),
     (D, 0, "那就让我看看你的本事吧！"),
     (A, 0, "来吧！")],
]


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def main(pack, png):
    pack("string.bin", [struct.pack(">4h", *LAYOUT) + utf(s) for s in STRINGS])
    pack("dialoge.bin", [utf("\n".join("%s|%d|%s" % line for line in chapter)) for chapter in DIALOGUE])
