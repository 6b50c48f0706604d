"""What Debian's aapt2 (Android 10's) lacks, done around it for tools/aapt-link.sh.

res DIR: expands <macro> resources in an AAR's res/ and drops android:lStar from its styleables.
r DIR:   puts android:lStar (0x01010647, Android 12) back into the generated R styleables, sorted
         by id as the framework expects, so that androidx.core reads it at run time.
"""
import os, re, sys

LSTAR = 0x01010647

def xml_files(root):
    for folder, _, names in os.walk(root):
        for name in names:
            if name.endswith('.xml'):
                yield os.path.join(folder, name)

def fix_res(root):
    macros = {}
    for path in xml_files(root):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()))
    for path in xml_files(root):
        text = open(path).read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], new)
        new = new.replace('<attr name="android:lStar"/>', '<!-- android:lStar -->')
        if new != text:
            open(path, 'w').write(new)

def fix_r(root):
    styleable = re.compile(r'(public static final int\[\] (\w+)\s*=\s*\{)([^}]*)(\};)')
    for path in r_java_files(root):
        text = open(path).read()
        if 'ColorStateListItem' not in text or 'ColorStateListItem_android_lStar' in text:
            continue
        def patch(m):
            if m.group(2) != 'ColorStateListItem':
                return m.group(0)
            ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(3))]
            at = sum(1 for v in ids if v < LSTAR)
            ids.insert(at, LSTAR)
            patch.at = at
            return m.group(1) + ', '.join('0x%08x' % v for v in ids) + m.group(4)
        text = styleable.sub(patch, text)
        def shift(m):
            index = int(m.group(2))
            return m.group(1) + str(index + 1 if index >= patch.at else index) + ';'
        text = re.sub(r'(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);', shift, text)
        field = 'public static final int ColorStateListItem_android_lStar = %d;' % patch.at
        text = text.replace('public static final int[] ColorStateListItem', field + '\n    public static final int[] ColorStateListItem', 1)
        open(path, 'w').write(text)

def r_java_files(root):
    for folder, _, names in os.walk(root):
        for name in names:
            if name == 'R.java':
                yield os.path.join(folder, name)

if __name__ == '__main__':
    (fix_res if sys.argv[1] == 'res' else fix_r)(sys.argv[2])
